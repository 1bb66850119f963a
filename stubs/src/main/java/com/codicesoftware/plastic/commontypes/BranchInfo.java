// Stand-in for the client library: a branch ("/main", "/main/task1").
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class BranchInfo extends RepositoryObject {
    private final String mRepository;

    public BranchInfo(String fullBranchName, String repository, String repositoryServer, String owner, Date date, String comments) {
        super(fullBranchName, repositoryServer, owner, date, comments);
        mRepository = repository;
    }

    public String getFullBranchName() {
        return getName();
    }

    public String getRepository() {
        return mRepository;
    }
}
