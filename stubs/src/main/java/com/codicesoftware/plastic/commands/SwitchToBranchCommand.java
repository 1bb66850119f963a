// Stand-in for the client library: switches a workspace to a branch or a label and loads it.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class SwitchToBranchCommand {
    private final WorkspaceInfo mWorkspace;
    private final BranchInfo mBranch;
    private final LabelInfo mLabel;

    public SwitchToBranchCommand(WorkspaceInfo workspace, BranchInfo[] branches, LabelInfo[] labels) {
        mWorkspace = workspace;
        mBranch = branches == null || branches.length == 0 ? null : branches[0];
        mLabel = labels == null || labels.length == 0 ? null : labels[0];
    }

    public void execute() throws PlasticException {
        if (mBranch != null)
            Workspace.get(mWorkspace).switchTo("branch", mBranch.getFullBranchName());
        else if (mLabel != null)
            Workspace.get(mWorkspace).switchTo("label", mLabel.getName());
        else
            throw new PlasticException("No branch or label to switch to");
    }
}
