// Stand-in for the client library: sets the selector text of a workspace and loads what it names.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class SetWorkspaceSelectorCommand {
    private final WorkspaceInfo mWorkspace;
    private final String mSelector;

    public SetWorkspaceSelectorCommand(WorkspaceInfo workspace, String selector) {
        mWorkspace = workspace;
        mSelector = selector;
    }

    public void execute() throws PlasticException {
        Workspace.get(mWorkspace).setSelector(mSelector);
    }
}
