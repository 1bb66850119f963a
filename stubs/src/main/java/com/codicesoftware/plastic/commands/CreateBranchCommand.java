// Stand-in for the client library: creates a child branch from the head of its parent.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class CreateBranchCommand {
    private final String mParentFullBranchName;
    private final String mNewBranchName;
    private final String mComment;
    private final String mWorkspacePath;

    public CreateBranchCommand(String parentFullBranchName, String newBranchName, String comment, String workspacePath) {
        mParentFullBranchName = parentFullBranchName;
        mNewBranchName = newBranchName;
        mComment = comment;
        mWorkspacePath = workspacePath;
    }

    public void Execute() throws PlasticException {
        Workspace.get(mWorkspacePath).repo().createBranch(mParentFullBranchName, mNewBranchName, mComment);
    }
}
