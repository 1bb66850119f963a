// Stand-in for the client library: one entry of a file's history.
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class RevisionInfo {
    private final String mRevisionId;
    private final String mRevisionSpec;
    private final String mRepositorySpec;
    private final String mBranchName;
    private final String mName;
    private final Date mDate;
    private final String mOwner;
    private final String mComments;
    private final boolean mCheckedOut;

    public RevisionInfo(String revisionId, String revisionSpec, String repositorySpec, String branchName, String name,
                        Date date, String owner, String comments, boolean checkedOut) {
        mRevisionId = revisionId;
        mRevisionSpec = revisionSpec;
        mRepositorySpec = repositorySpec;
        mBranchName = branchName;
        mName = name;
        mDate = date;
        mOwner = owner;
        mComments = comments;
        mCheckedOut = checkedOut;
    }

    public String getRevisionId() {
        return mRevisionId;
    }

    public String getRevisionSpec() {
        return mRevisionSpec;
    }

    public String getRepositorySpec() {
        return mRepositorySpec;
    }

    public String getBranchName() {
        return mBranchName;
    }

    public String getName() {
        return mName;
    }

    public Date getDate() {
        return mDate;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getComments() {
        return mComments;
    }

    public boolean isCheckedOut() {
        return mCheckedOut;
    }
}
