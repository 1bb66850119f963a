// Stand-in for the client library: annotates a file on disk or a revision ("revid:N@spec") line by line.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

import java.util.ArrayList;

public class AnnotateCommand {
    private final WorkspaceInfo mWorkspace;
    private final String mSpec;
    private final ArrayList mAnnotatedLines = new ArrayList();

    public AnnotateCommand(WorkspaceInfo workspace, String spec) {
        mWorkspace = workspace;
        mSpec = spec;
    }

    public void execute(PlasticEphemeralShell shell) throws PlasticException {
        Workspace workspace = mWorkspace != null ? Workspace.get(mWorkspace) : Workspace.get(mSpec);
        mAnnotatedLines.clear();
        mAnnotatedLines.addAll(workspace.annotate(mSpec));
    }

    public ArrayList getAnnotatedLines() {
        return mAnnotatedLines;
    }
}
