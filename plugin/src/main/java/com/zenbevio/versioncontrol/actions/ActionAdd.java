/*
 * Adds the selected files and folders to version control. The base class calls performAction: it
 * records the selection, gathers the items that can be added under a modal progress dialog with a
 * status cache turned on, runs one AddOperation for them, and remembers the checked-out
 * directories when the add succeeds. The base class then calls refreshStatuses, which reads the
 * two fields filled by performAction, so it must run after it. isEnabled decides from the
 * selection's status alone and does not use those fields.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.AddOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionAdd extends ActionBaseFile {
  /**
   * Instance state shared between performAction and the later refreshStatuses call on the same
   * action object.
   */
  private final ArrayList<VirtualFile> mFilesToRefreshStatus = new ArrayList<VirtualFile>();
  private final ArrayList<VirtualFile> mDirectoriesToCheckin = new ArrayList<VirtualFile>();

  public ActionAdd() {
    mAllowOfflineOperation = true;
  }

  @Override
  protected void performAction(@NotNull final VirtualFile[] vFiles,
                               @NotNull final Project project,
                               @NotNull final List<VirtualFile> filesToRefresh) throws VcsException {

    // Cleared first so that files from an earlier run of this action are not marked dirty again.
    mFilesToRefreshStatus.clear();
    mFilesToRefreshStatus.addAll(Arrays.asList(vFiles));

    ArrayList<VirtualFile> filesToAdd = new ArrayList<>();
    ArrayList<VirtualFile> checkedOutDirectories = new ArrayList<>();
    // Fills both lists in place and rethrows any VcsException raised while collecting.
    collectingFiles(vFiles, project, filesToAdd, checkedOutDirectories);

    // Both lists go to the caller's refresh list even when nothing is added below, because the
    // base class still refreshes them from disk after a normal return.
    filesToRefresh.addAll(filesToAdd);
    filesToRefresh.addAll(checkedOutDirectories);

    // If every item was filtered out, no add operation runs, and only a debug log records the
    // discarded selection.
    if (filesToAdd.isEmpty()) {
      log(String.format("All input elements (%d) were discarded for the Add operation: %s",
                        vFiles.length, VirtualFileExplorer.joinVirtualFilePaths(vFiles)));
      return;
    }

    AddOperation addOperation = new AddOperation(filesToAdd.toArray(new VirtualFile[0]), false);
    addOperation.executeOrLog(project, true, false);

    // The directory list is replaced only when the add reports no errors and at least one
    // directory was checked out.
    if (!addOperation.hasErrors() && !checkedOutDirectories.isEmpty()) {
      mDirectoriesToCheckin.clear();
      mDirectoriesToCheckin.addAll(checkedOutDirectories);
    }
  }

  @Override
  protected boolean isEnabled(@NotNull final AnActionEvent event) {
    // The first plain file reached decides the result through allowAdd and stops the loop. A
    // directory enables the action when it is not ignored and either uncontrolled or non-empty. An
    // ignored directory, an empty controlled one, or an item whose status lookup throws moves on
    // to the next item. For example, [ignored dir, file] gives the file's allowAdd result, and a
    // null or empty selection gives false.
    VirtualFile[] vFiles = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);

    if (vFiles == null)
      return false;

    for (VirtualFile vf : vFiles) {
      try {
        PlasticFile pf = PlasticFile.create(vf);
        FStat status = pf.getFstat(event.getProject());
        if (vf.isDirectory()) {
          // A folder enables the action if it's not ignored and either not controlled or not empty
          if (status.isIgnored())
            continue;

          if (!status.isControlled())
            return true;

          if (vf.getChildren() != null && vf.getChildren().length > 0)
            return true;
        } else {
          return status.allowAdd();
        }
      } catch (Exception ignored) {
      }
    }

    return false;
  }

  @Override
  protected void refreshStatuses(@NotNull VirtualFile[] vFiles, @NotNull Project project) {
    // Iterates the selection recorded by performAction rather than the vFiles argument.
    for (VirtualFile file : mFilesToRefreshStatus) {
      PlasticFile.setDirty(project, file);
    }

    for (VirtualFile dir : mDirectoriesToCheckin) {
      if (dir == null) {
        continue;
      }

      // Drops the directory's cached status before the IDE is told the directory changed.
      PlasticFile.invalidateFstat(dir);
      ApplicationManager.getApplication().runReadAction(
        () -> VcsDirtyScopeManager.getInstance(project).fileDirty(dir)
      );
    }
  }

  private void collectingFiles(@NotNull final VirtualFile[] vFiles,
                               @NotNull final Project project,
                               @NotNull final List<VirtualFile> filesToAdd,
                               @NotNull final List<VirtualFile> checkedOutDirectories) throws VcsException {
    // The Runnable cannot throw a checked exception, so failures are collected here and only the
    // first one is rethrown after the dialog closes.
    final List<VcsException> collectingExceptions = new ArrayList<>();

    Runnable collecting = () -> {
      PlasticProgressIndicator.setText(Localization.bind("collecting.items.add"));

      try {
        // The status cache is rooted at the selection's common parent path, and the finally block
        // turns it off even when collecting fails.
        FStat.enabledCache(project, ActionUtils.getCommonVirtualFile(vFiles).getPath());
        calculateFilesToProcess(vFiles, project, filesToAdd, checkedOutDirectories);
      } catch (VcsException ex) {
        collectingExceptions.add(ex);
      } finally {
        FStat.disabledCache();
      }
    };

    // Blocks until collecting ends, showing a progress dialog with no cancel option.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(
      collecting, Localization.bind("collecting.items"), false, project);

    if (!collectingExceptions.isEmpty()) {
      throw collectingExceptions.get(0);
    }
  }

  private void calculateFilesToProcess(@NotNull VirtualFile[] vFiles,
                                       @NotNull Project project,
                                       @NotNull List<VirtualFile> filesToAdd,
                                       @NotNull List<VirtualFile> checkedOutDirectories) throws VcsException {
    // Pipeline: expand folders recursively, remove duplicates, keep items whose status allows
    // adding, let getResourcesToAdd build the final set (it also fills checkedOutDirectories), and
    // remove duplicates again.
    VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);

    // Remove duplicates from the input files and their children
    filesToPreProcess = ActionUtils.getSelectedFilesWithoutDuplicates(filesToPreProcess);

    // Keep only the items that can be added
    ArrayList<VirtualFile> filesToPostProcessWithoutPrivateParents = new ArrayList<>();
    for (VirtualFile pathToPreProcess : filesToPreProcess) {
      PlasticFile pFile = PlasticFile.create(pathToPreProcess);
      if (pFile.getFstat(project).allowAdd()) {
        filesToPostProcessWithoutPrivateParents.add(pathToPreProcess);
      }
    }

    VirtualFile[] vFileBuffer = new VirtualFile[filesToPostProcessWithoutPrivateParents.size()];
    vFileBuffer = filesToPostProcessWithoutPrivateParents.toArray(vFileBuffer);

    // The buffer holds only items whose own status allowed adding.
    VirtualFile[] filesToPostProcessArray = ActionUtils.getResourcesToAdd(vFileBuffer, project, checkedOutDirectories);
    filesToAdd.addAll(Arrays.asList(ActionUtils.getSelectedFilesWithoutDuplicates(filesToPostProcessArray)));
  }
}
