// Stand-in for the client library: a given revision of a repository, used as the parent of a locally changed item.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Server;

public class GetParentInternalRevisionInfoCommand {
    private final String mItemPath;
    private final long mParentRevId;
    private final String mRepositorySpec;
    private InternalRevisionInfo mInternalRevInfo;

    public GetParentInternalRevisionInfoCommand(String itemPath, long parentRevId, String repositorySpec) {
        mItemPath = itemPath;
        mParentRevId = parentRevId;
        mRepositorySpec = repositorySpec;
    }

    public void execute() throws PlasticException {
        mInternalRevInfo = Server.getRepositoryBySpec(mRepositorySpec).revisionInfo(mParentRevId, mItemPath);
    }

    public InternalRevisionInfo getInternalRevInfo() {
        return mInternalRevInfo;
    }
}
