// Stand-in for the client library: the workspace holding a path, or null.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class GetWorkspaceFromPathCommand {
    private final String mPath;

    public GetWorkspaceFromPathCommand(String path) {
        mPath = path;
    }

    public WorkspaceInfo execute() throws PlasticException {
        Workspace workspace = Workspace.find(mPath);
        return workspace == null ? null : workspace.info();
    }
}
