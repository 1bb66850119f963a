// Stand-in for the client library: rebinds a workspace to the folder it was moved to.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class MoveWorkspaceCommand {
    private final WorkspaceInfo mWorkspace;
    private final String mNewPath;

    public MoveWorkspaceCommand(WorkspaceInfo workspace, String newPath) {
        mWorkspace = workspace;
        mNewPath = newPath;
    }

    public void execute() throws PlasticException {
        Workspace workspace = Workspace.find(mWorkspace.getClientPath());
        if (workspace == null)
            workspace = Workspace.get(mNewPath);
        workspace.moveTo(mNewPath);
    }
}
