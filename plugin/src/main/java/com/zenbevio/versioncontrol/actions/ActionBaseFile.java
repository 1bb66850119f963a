/*
 * Template for file actions. actionPerformed reads the project and selection, stops when any
 * selected file is outside this VCS, and defers the work to a later UI-thread task. That task
 * saves open documents, requires at least one workspace, calls the subclass's performAction,
 * refreshes from disk the files it listed, and then calls refreshStatuses. A VcsException is shown
 * as an error dialog, and a CancelOperationException ends the run silently.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.CancelOperationException;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionBaseFile extends AnAction {
    private final static Logger LOG = Logger.getInstance(ActionBaseFile.class);
    boolean mAllowOfflineOperation = false;

    /**
     * Determines what thread to invoke this action update in
     *
     * @return Thread to invoke in
     */
    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    /**
     * Method called on actionPerformed
     *
     * @param event Action event
     */
    public void actionPerformed(@NotNull AnActionEvent event) {
        final Project project = getProject(event);
        final VirtualFile[] vFiles = getVFiles(event);

        // A null selection skips the VCS check, yet processing is still queued: documents are
        // saved and the workspace check still runs.
        if (vFiles != null) {
            ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance(project);
            if (!manager.checkAllFilesAreUnder(PlasticVcs.getInstance(project), vFiles)) {
                return;
            }
        }

        processFiles(project, vFiles);
    }

    /**
     * Method called on update
     *
     * @param event Action event
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        // Only the enabled flag is driven by subclasses here, and visibility is left unchanged.
        event.getPresentation().setEnabled(isEnabled(event));
    }

    public void processFiles(@NotNull final Project project, @Nullable final VirtualFile[] vFiles) {
        // invokeLater returns at once, so actionPerformed finishes before any file work begins.
        ApplicationManager.getApplication().invokeLater(() -> doProcessFiles(project, vFiles));
    }

  protected abstract void performAction(@NotNull final VirtualFile[] vFiles, @NotNull final Project project, @NotNull final List<VirtualFile> filesToRefresh) throws VcsException;

  protected boolean isEnabled(@NotNull AnActionEvent event) {
    return true;
  }

  protected static void log(@NonNls String msg) {
    LOG.debug(msg);
  }

  private void doProcessFiles(@NotNull final Project project, @Nullable final VirtualFile[] vFiles) {
    // Writes unsaved editor contents to disk before any version-control command runs on the files.
    FileDocumentManager.getInstance().saveAllDocuments();
    final List<VirtualFile> filesToRefresh = new ArrayList<>();
    try {
      if (PlasticManager.getInstance(project).getWorkspacesForProject().isEmpty()) {
        throw new VcsException(Localization.bind("error.noworkspaceforaction"));
      }
      if (vFiles != null && vFiles.length > 0) {
        performAction(vFiles, project, filesToRefresh);
        // Reached only if performAction returned normally, so a failed action refreshes nothing.
        LocalFileSystem.getInstance().refreshFiles(filesToRefresh);
        refreshStatuses(vFiles, project);
      }
    } catch (CancelOperationException e) { // ignore
    } catch (VcsException e) {
      AbstractVcsHelper.getInstance(project).showError(e, Localization.bind("dialog.title.plastic"));
    }
  }

  protected static Project getProject(AnActionEvent event) {
    return event.getData(PlatformDataKeys.PROJECT);
  }

  /**
   * Default refresh: marks every selected file dirty. Subclasses may override it to use state
   * recorded in performAction.
   */
  protected void refreshStatuses(final VirtualFile[] vFiles, final Project project) {
    for (VirtualFile vFile : vFiles) {
      PlasticFile.setDirty(project, vFile);
    }
  }

  private VirtualFile[] getVFiles(AnActionEvent event) {
    return event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
  }
}
