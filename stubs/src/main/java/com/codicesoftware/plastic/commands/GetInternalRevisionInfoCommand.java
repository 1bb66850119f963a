// Stand-in for the client library: the revision a workspace item is on.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class GetInternalRevisionInfoCommand {
    private final String mPath;
    private InternalRevisionInfo mInternalRevInfo;

    public GetInternalRevisionInfoCommand(String path) {
        mPath = path;
    }

    public void execute() throws PlasticException {
        mInternalRevInfo = Workspace.get(mPath).revisionInfo(mPath);
    }

    public InternalRevisionInfo getInternalRevInfo() {
        return mInternalRevInfo;
    }
}
