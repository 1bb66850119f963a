// Stand-in for the client library: merges a branch, label or changeset into a workspace (compute, resolve directory conflicts, apply).
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.codicesoftware.plastic.core.Merger;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

import java.io.File;

public class MergeCommand {
    private final Workspace mWorkspace;
    private final Merger mMerger;

    /** options: the flags of the merge options ("--keepsource", "--keepdestination", "--ancestor=cs:N"), may be null. */
    public MergeCommand(WorkspaceInfo workspace, RepositoryObject source, String[] options) throws PlasticException {
        mWorkspace = Workspace.get(workspace);
        mMerger = new Merger(mWorkspace, source, options);
    }

    /** Computes what the merge brings; changes nothing. */
    public MergeResult execute() throws PlasticException {
        return mMerger.compute();
    }

    /** action: 0 keep source, 1 keep destination (the default), 2 rename to newName (evil twins). */
    public void resolveDirectoryConflict(DirectoryConflict conflict, int action, String newName) {
        mMerger.resolve(conflict, action, newName);
    }

    /** The merge options used from now on (the same flags as the constructor's). */
    public void setOptions(String[] options) {
        mMerger.setOptions(options);
    }

    /** Applies the merge as pending changes; the next check-in records it. Returns the files left with conflict marks. */
    public File[] apply() throws PlasticException {
        return mMerger.apply();
    }

    public String getWorkspacePath() {
        return mWorkspace.abs("").getPath();
    }

    /** The workspace path of a repository path such as "/src/a.txt". */
    public String toWorkspacePath(String repositoryPath) {
        return mWorkspace.abs(repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath).getPath();
    }
}
