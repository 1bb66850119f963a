package com.zenbevio.versioncontrol.ui.merge.actions;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.openapi.ui.DialogWrapper;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.ui.ResolveDirectoryConflictDialog;
import com.zenbevio.versioncontrol.intellij.ui.merge.SolvedConflictsStorer;

import java.awt.Component;

/**
 * Asks the user how to resolve one directory conflict and applies the choice. run shows the
 * resolution dialog, and only when it closes with OK does it pass the dialog's resolution info to
 * resolveConflict. That method records the info in the solved-conflicts store, then hands it to
 * the merge controller.
 */
public class ResolveDirectoryConflictAction implements Runnable
{
    private MergeController mController;
    private SolvedConflictsStorer mSolvedConflictsStore;
    private DirectoryConflict mConflict;
    private Component mParent;

    public ResolveDirectoryConflictAction(
        Component parent,
        DirectoryConflict conflict,
        MergeController controller,
        SolvedConflictsStorer solvedConflictsStore)
    {
        mParent = parent;
        mController = controller;
        mSolvedConflictsStore = solvedConflictsStore;
        mConflict = conflict;
    }

    public void run()
    {
        ResolveDirectoryConflictDialog resolveDialog = new ResolveDirectoryConflictDialog(mParent, mConflict);
        resolveDialog.show();
        // Cancel, or any other close, leaves the conflict untouched and stores nothing.
        if (resolveDialog.getExitCode() != DialogWrapper.OK_EXIT_CODE)
            return;
        resolveConflict(mConflict, resolveDialog.getResolveInfo());
    }

    private void resolveConflict(DirectoryConflict conflict, ActionsToResolveInfo resolveInfo)
    {
        // The store is updated before the controller acts, and both receive the same
        // ActionsToResolveInfo reference.
        mSolvedConflictsStore.addSolvedConflict(conflict, resolveInfo);
        mController.resolveConflict(conflict, resolveInfo);
    }
}
