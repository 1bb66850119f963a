/*
 * Base for the merge actions. It saves open documents, picks a workspace, and asks the subclass
 * which repository object to merge from. It then opens a MergeDialog driven by a MergeController
 * for that object and workspace. A null from either selection step ends the action quietly.
 * Whatever happens, the finally block clears cached file status and marks the whole project dirty
 * so change lists are recomputed.
 */
package com.zenbevio.versioncontrol.actions;

import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.ui.MergeDialog;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class ActionMerge extends AnAction
{
  @Override
  public void update(@NotNull final AnActionEvent event)
  {
    super.update(event);

    Project project = event.getData(CommonDataKeys.PROJECT);
    if (project == null)
    {
      event.getPresentation().setEnabled(false);
      return;
    }

    // Hidden when no module is bound to Plastic; when visible, it is enabled only while the
    // Plastic VCS is enabled.
    event.getPresentation().setVisible(PlasticVcs.getInstance(project).hasBoundModules());
    event.getPresentation().setEnabled(PlasticVcs.getInstance(project).isEnabled());
  }

  public void actionPerformed(@NotNull AnActionEvent e)
  {
    Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project == null)
      return;

    try
    {
      // Writes unsaved editor content to disk before the merge starts; IntelliJ requires
      // saveAllDocuments to run inside a write action.
      saveDocuments();

      WorkspaceInfo selectedWorkspaceInfo = MultipleWorkspaceSelection.getValidWorkspace(project);
      if (selectedWorkspaceInfo == null)
        return;

      RepositoryObject selected = selectObject(project, selectedWorkspaceInfo);
      if (selected == null)
        return;

      MergeController controller;
      try {
        controller = new MergeController(selected, selectedWorkspaceInfo);
      } catch (IOException e1) {
        // A controller that can't be built is reported in a dialog, and the finally block still
        // refreshes the project.
        Messages.showErrorDialog(project, e1.getMessage(), Localization.bind("merge.title"));
        return;
      }

      MergeDialog mergeDialog = new MergeDialog(project, controller);
      mergeDialog.show();
    }
    catch (VcsException ex)
    {
      AbstractVcsHelper.getInstance(project).showError(ex, Localization.bind("merge.title"));
    }
    finally
    {
      refreshProject(project);
    }
  }

  /**
   * Subclasses return the object to merge from, or null when the user cancels, which ends
   * actionPerformed without opening the merge dialog.
   */
  protected abstract RepositoryObject selectObject(Project project, WorkspaceInfo selectedWorkspaceInfo);

  private void saveDocuments() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        FileDocumentManager.getInstance().saveAllDocuments();
      }
    });
  }

  private void refreshProject(Project project) {
    // Clears cached file status first, then asks IntelliJ to rescan every file for changes.
    PlasticFile.invalidateFstat(project);
    VcsDirtyScopeManager.getInstance(project).markEverythingDirty();
  }

  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Runs update on a background thread, so the PlasticVcs lookups in update happen off the UI
    // thread.
    return ActionUpdateThread.BGT;
  }
}
