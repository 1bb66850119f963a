// Stand-in for the client library: the branch or label a workspace works on and its repository spec.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class GetWorkspaceWorkingInfoCommand {
    private final WorkspaceInfo mWorkspace;

    public GetWorkspaceWorkingInfoCommand(WorkspaceInfo workspace) {
        mWorkspace = workspace;
    }

    public WorkspaceWorkingInfo execute() throws PlasticException {
        return Workspace.get(mWorkspace).workingInfo();
    }
}
