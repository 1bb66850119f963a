/*
 * Picks the Plastic workspace an action should work on for a project. The workspaces come from the
 * project's PlasticManager, a single one is used as is, and several are handed to a selector
 * dialog for the user to choose.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.zenbevio.versioncontrol.intellij.application.PlasticManager;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.WorkspaceSelectorDialog;

import java.util.List;

public class MultipleWorkspaceSelection
{
    /**
     * Returns the only workspace directly. With several, the user picks one, and cancelling
     * returns null. With none, it throws.
     */
    public static WorkspaceInfo getValidWorkspace(Project project) throws VcsException
    {
        List<WorkspaceInfo> workspaces = PlasticManager.getInstance(project).getWorkspacesForProject();

        if(workspaces.size() == 0 )
        {
            throw new VcsException(Localization.bind("error.no.active.wk"));
        }

        // The first entry stays the answer unless more than one workspace exists, so a list of one
        // returns it without any dialog.
        WorkspaceInfo selectedWorkspaceInfo = workspaces.get(0);

        if(workspaces.size() > 1 )
        {
            selectedWorkspaceInfo = selectWorkspace(project, workspaces);
        }

        return selectedWorkspaceInfo;
    }
    private static WorkspaceInfo selectWorkspace(Project project, List<WorkspaceInfo> workspaces)
    {
        // The dialog takes an array, so the list is copied into one sized to match.
        WorkspaceSelectorDialog dialog = new WorkspaceSelectorDialog(project, workspaces.toArray(new WorkspaceInfo[workspaces.size()]));

        dialog.show();

        // Any close other than OK gives null, which callers of getValidWorkspace must handle.
        if (!dialog.isOK())
        {
            return null;
        }

        return dialog.getSelectedWorkspaceInfo();
    }
}
