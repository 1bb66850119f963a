/*
 * Updates a Plastic workspace, optionally switching it first to a branch or label chosen in a
 * dialog. performAction picks the workspace, stores it in the shared
 * PlasticUpdateConfigurableResult and shows WorkspaceUpdateDialog; the branch and label are then
 * read from that same shared object. It may then revert unchanged checkouts, performs any switch,
 * and runs an UpdateOperation on the workspace root. The finally block resets the shared object,
 * so a later update starts with no stale workspace, branch or label.
 */
package com.zenbevio.versioncontrol.actions;

import com.codicesoftware.plastic.commands.SwitchToBranchCommand;
import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.application.PlasticUpdateConfigurableResult;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.UncoUnchangedOperation;
import com.zenbevio.versioncontrol.intellij.operations.UpdateOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.ui.WorkspaceUpdateDialog;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionUpdate extends ActionBaseFile
{
  @Override
  protected void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project,
                               @NotNull List<VirtualFile> filesToRefresh) throws VcsException
  {
    try {
      // Select the workspace to update
      WorkspaceInfo wkInfo = MultipleWorkspaceSelection.getValidWorkspace(project);
      // Null means the user cancelled the workspace selector.
      if (wkInfo == null)
        return;
      PlasticUpdateConfigurableResult.getInstance().setWorkspaceInfo(wkInfo);
      // Checked only when the JVM runs with assertions enabled; processUpdateConfiguration later
      // reads the workspace back from this shared object.
      assert PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo() != null;

      try
      {
        // Displays the WorkspaceUpdateDialog and waits until the user submits new configuration
        WorkspaceUpdateDialog dialog = new WorkspaceUpdateDialog(project, wkInfo);
        dialog.show();

        if (!dialog.isOK())
          return;
      }
      catch (Exception ex)
      {
        // Any failure while building or showing the dialog is reported as a VcsException and ends
        // the action before anything is reverted, switched or updated.
        AbstractVcsHelper.getInstance(project).showError(new VcsException(ex), Localization.bind("dialog.title.plastic"));
        return;
      }

        // The update covers the whole workspace root taken from its client path, not only the
        // files passed in vFiles.
        VirtualFile workspace = VirtualFileExplorer.getFromPath(wkInfo.getClientPath());

      // Reverting unchanged files, when the project setting asks for it, happens before both the
      // switch and the update.
      if(PlasticSettings.getSettings(project).getRevertBeforeUpdate())
        revertUnchanged(project, workspace);

      // Errors from the switch are shown to the user but don't stop the update that follows.
      processUpdateConfiguration(project);
      UpdateOperation updateOperation = new UpdateOperation(new VirtualFile[]{workspace});
      PlasticProgressIndicator.setText(updateOperation.getMessageForProgress());

      updateOperation.executeOrLog(project, true, false);

      // The status bar is refreshed only when the update finished without errors.
      if (updateOperation.hasErrors())
        return;

      PlasticVcs.getInstance(project).updateStatusBar();
    } finally {
      PlasticUpdateConfigurableResult.getInstance().reset();
    }
  }

  private void revertUnchanged(Project project, VirtualFile workspace) {
    File file = new File(workspace.getPath());
    // The workspace root is passed both as the base path and as the only item to process.
    UncoUnchangedOperation unuc = new UncoUnchangedOperation(file, new File[]{file}, true);
    unuc.executeOrLog(project, true, false);
  }

  /**
   * If the user chooses a branch and a label at the same time will show an error.
   * If the user chooses a branch or a label will update the workspace to the selected item
   *
   * @param project Current project
   */
  private void processUpdateConfiguration(Project project)
  {
    // Choosing both a branch and a label shows an error, and nothing is switched.
    if (PlasticUpdateConfigurableResult.getInstance().getBranchInfo() != null &&
      PlasticUpdateConfigurableResult.getInstance().getLabelInfo() != null)
    {
      AbstractVcsHelper.getInstance(project).showError(new VcsException(Localization.bind("workspace.update.labelandbranch")),
        Localization.bind("dialog.title.plastic"));
      return;
    }

    // Only one of the two can be set at this point, because the case with both set returned above.
    if (PlasticUpdateConfigurableResult.getInstance().getBranchInfo() != null ||
      PlasticUpdateConfigurableResult.getInstance().getLabelInfo() != null)
    {
      try
      {
        switchToBranchOrLabel(PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo(),
          PlasticUpdateConfigurableResult.getInstance().getBranchInfo(),
          PlasticUpdateConfigurableResult.getInstance().getLabelInfo());
      }
      catch (PlasticException ex)
      {
        // For example, a workspace named ws and a failure message x give "ws: x", which is then
        // placed into the error.sts text.
        String message = String.format("%s: %s", PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo().getName(), ex.getMessage());
        AbstractVcsHelper.getInstance(project).showError(new VcsException(Localization.bind("error.sts", message)), Localization.bind("dialog.title.plastic"));
      }
    }
  }

  /**
   * Update the selected workspace to the branch or label
   *
   * @param wInfo  Selected workspace
   * @param brInfo Branch to switch to
   * @param lbInfo Label to switch to
   * @throws PlasticException If the switch command fails
   */
  private void switchToBranchOrLabel(WorkspaceInfo wInfo, BranchInfo brInfo, LabelInfo lbInfo) throws PlasticException
  {
    // One of brInfo and lbInfo is null here, so one array holds a single null; when switching to a
    // branch, lbInfoArray is {null}.
    BranchInfo[] brInfoArray = {brInfo};
    LabelInfo[] lbInfoArray = {lbInfo};

    SwitchToBranchCommand stb = new SwitchToBranchCommand(wInfo, brInfoArray, lbInfoArray);
    stb.execute();

    // After the switch changes files on disk, open editors are refreshed and the virtual file
    // system is refreshed asynchronously so the IDE picks up the new content.
    SaveAndSyncHandler.getInstance().refreshOpenFiles();
    VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
  }
}
