// Stand-in for the client library: a numbered changeset; its name is its number.
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class ChangesetInfo extends RepositoryObject {
    private final String mBranch;

    public ChangesetInfo(long number, String branch, String repositoryServer, String owner, Date date, String comments) {
        super(String.valueOf(number), repositoryServer, owner, date, comments);
        mBranch = branch;
    }

    public String getBranch() {
        return mBranch;
    }
}
