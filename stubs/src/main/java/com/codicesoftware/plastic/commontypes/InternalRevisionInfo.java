// Stand-in for the client library: a revision of an item: its id, spec ("br:/main#3"), parent revision and time.
package com.codicesoftware.plastic.commontypes;

import com.codicesoftware.plastic.core.Repo;

import java.util.Date;

public class InternalRevisionInfo {
    private final long mRevId;
    private final long mParentRevId;
    private final String mRepositorySpec;
    private final String mItemPath;
    private final String mRevisionSpec;
    private final Date mTimeStamp;

    public InternalRevisionInfo(long revId, String repositorySpec, String itemPath) {
        InternalRevisionInfo known = Repo.findRevisionInfo(revId, repositorySpec, itemPath);
        mRevId = revId;
        mRepositorySpec = repositorySpec;
        mItemPath = itemPath;
        mParentRevId = known != null ? known.mParentRevId : -1;
        mRevisionSpec = known != null ? known.mRevisionSpec : "revid:" + revId;
        mTimeStamp = known != null ? known.mTimeStamp : new Date(0);
    }

    public InternalRevisionInfo(long revId, long parentRevId, String repositorySpec, String itemPath, String revisionSpec, Date timeStamp) {
        mRevId = revId;
        mParentRevId = parentRevId;
        mRepositorySpec = repositorySpec;
        mItemPath = itemPath;
        mRevisionSpec = revisionSpec;
        mTimeStamp = timeStamp;
    }

    public long getRevId() {
        return mRevId;
    }

    public long getParentRevId() {
        return mParentRevId;
    }

    public String getItemPath() {
        return mItemPath;
    }

    public String getRepositorySpec() {
        return mRepositorySpec;
    }

    public String getRevisionSpec() {
        return mRevisionSpec;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }
}
