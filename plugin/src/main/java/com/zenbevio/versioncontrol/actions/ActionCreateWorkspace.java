/*
 * Action that offers to create a workspace for a project that has none yet. It opens a dialog
 * prefilled with the project's name and directory. After the user confirms, it reloads workspaces,
 * enables the VCS, and reports success only if the VCS is then enabled. A PlasticException is
 * logged, wrapped in a VcsException and shown as an error dialog.
 */
package com.zenbevio.versioncontrol.actions;

import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.CreateWorkspaceDialog;

public class ActionCreateWorkspace extends ActionBase
{
    private static final Logger LOG = Logger.getInstance(ActionCreateWorkspace.class);

    @Override
    public void update(AnActionEvent event) {
        // The base update sets visibility and enablement from VCS state, but with a project both
        // are overwritten below by whether the project has no workspaces.
        super.update(event);
        final Project project = event.getData(CommonDataKeys.PROJECT);
        if (project == null) {
            event.getPresentation().setEnabled(false);
            return;
        }
        final boolean isNotUnderUvcs = PlasticManager.getInstance(project).getWorkspacesForProject().isEmpty();
        event.getPresentation().setVisible(isNotUnderUvcs);
        event.getPresentation().setEnabled(isNotUnderUvcs);
    }

    public void actionPerformed(AnActionEvent event) {
        final Project project = event.getData(PlatformDataKeys.PROJECT);
        if (project == null) {
            return;
        }
        try {
            final CreateWorkspaceDialog dialog = new CreateWorkspaceDialog(project);
            dialog.setWorkspaceName(project.getName());
            // A path is prefilled only for a real project, not the IDE's default project.
            if (!project.isDefault()) {
                dialog.setWorkspacePath(project.getBasePath());
            }
            dialog.setProjectUnderWorkspaceRestriction(true);
            dialog.show();
            if (!dialog.isOK()) {
                return;
            }
            // Workspaces are reloaded before enabling, so the VCS is enabled with the workspace
            // list read after the dialog closed.
            PlasticVcs.getInstance(project).reloadWorkspaces();
            PlasticVcs.getInstance(project).setEnabled(true);
            // setEnabled(true) may not leave the VCS enabled, so the success message depends on
            // checking the state again.
            if (PlasticVcs.getInstance(project).isEnabled()) {
                Messages.showInfoMessage(project, Localization.bind("can.start.work"),
                        Localization.bind("dialog.title.plastic"));
            }
        } catch (PlasticException ex) {
            LOG.debug(ex.getMessage());
            AbstractVcsHelper.getInstance(project).showError(new VcsException(ex), Localization.bind("dialog.title.plastic"));
        }
    }
}
