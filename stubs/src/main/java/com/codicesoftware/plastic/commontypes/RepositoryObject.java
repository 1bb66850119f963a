// Stand-in for the client library: what branches, labels and changesets have in common.
package com.codicesoftware.plastic.commontypes;

import java.util.Date;

public class RepositoryObject {
    private final String mName;
    private final String mRepositoryServer;
    private final String mOwner;
    private final Date mDate;
    private final String mComments;

    protected RepositoryObject(String name, String repositoryServer, String owner, Date date, String comments) {
        mName = name;
        mRepositoryServer = repositoryServer;
        mOwner = owner;
        mDate = date;
        mComments = comments;
    }

    public String getName() {
        return mName;
    }

    /** The repository spec, "repository@server". */
    public String getRepositoryServer() {
        return mRepositoryServer;
    }

    public String getOwner() {
        return mOwner;
    }

    public Date getDate() {
        return mDate;
    }

    public String getComments() {
        return mComments;
    }

    @Override
    public String toString() {
        return mName;
    }
}
