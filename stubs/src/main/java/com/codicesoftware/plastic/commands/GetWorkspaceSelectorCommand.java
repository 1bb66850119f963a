// Stand-in for the client library: the selector text of a workspace.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class GetWorkspaceSelectorCommand {
    private final WorkspaceInfo mWorkspace;

    public GetWorkspaceSelectorCommand(WorkspaceInfo workspace) {
        mWorkspace = workspace;
    }

    public String execute() throws PlasticException {
        return Workspace.get(mWorkspace).selector();
    }
}
