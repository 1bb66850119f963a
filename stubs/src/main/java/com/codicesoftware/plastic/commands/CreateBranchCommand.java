// Stand-in for the client library: creates a child branch from a base ("cs:N" or "lb:NAME"), else from the head of its parent.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

public class CreateBranchCommand {
    private final String mParentFullBranchName;
    private final String mNewBranchName;
    private final String mComment;
    private final String mWorkspacePath;
    private final String mBaseSpec;

    public CreateBranchCommand(String parentFullBranchName, String newBranchName, String comment, String workspacePath, String baseSpec) {
        mParentFullBranchName = parentFullBranchName;
        mNewBranchName = newBranchName;
        mComment = comment;
        mWorkspacePath = workspacePath;
        mBaseSpec = baseSpec;
    }

    public void Execute() throws PlasticException {
        Workspace.get(mWorkspacePath).repo().createBranch(mParentFullBranchName, mNewBranchName, mComment, mBaseSpec);
    }
}
