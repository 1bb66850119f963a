/*
 * Queues files for deletion through processFile and deletes them through version control when
 * execute runs. Each accepted file is stored as its full path and parent path; a file whose path
 * matches one of the project's workspace roots is refused with a warning dialog instead of being
 * queued. execute walks the queue in insertion order, runs one delete operation per file and marks
 * each parent directory dirty.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.PathComparator;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.DeleteOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.intellij.utils.MessageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteHandler extends BaseHandler {
  protected DeleteHandler(Project project) {
    super(project);
  }

  /**
   * Filled by processFile in arrival order; execute only reads it after all files have been
   * offered.
   */
  private ArrayList<DeletedFileInfo> mDeletedFileInfos = new ArrayList<DeletedFileInfo>();

  protected void processFile(File file) {
    DeletedFileInfo info = new DeletedFileInfo(file);

    // A workspace root is never queued, so the warning replaces any delete for that path.
    if (info.isWorkspaceRoot()) {
      showDeleteWorkspaceWarning();
      return;
    }

    mDeletedFileInfos.add(info);
  }

  private void showDeleteWorkspaceWarning(){
    Runnable runnable = () -> Messages.showWarningDialog(mProject, Localization.bind("delete.workspace"),
            Localization.bind("dialog.title.plastic"));
    MessageManager.runShowAction(runnable);
  }

  @Override
  public void execute() throws VcsException {
    // With nothing queued the method returns before setting any progress text.
    if (mDeletedFileInfos.isEmpty())
      return;

    PlasticProgressIndicator.setText("Deleting files in Unity Version Control");

    for (DeletedFileInfo info : mDeletedFileInfos) {
      PlasticProgressIndicator.setText2(info.getFullPath());
      processDelete(info);

      // The parent directory is marked dirty so its listing picks up the removed entry.
      PlasticFile.setDirty(mProject, VcsUtil.getVirtualFile(info.getParentPath()));
    }
  }

  private void processDelete(DeletedFileInfo info) {
    DeleteOperation delete = new DeleteOperation(info.getFullPath());
    delete.executeOrLog(mProject, true, false);
  }

  private class DeletedFileInfo {
    private String mParentPath;
    private String mFullPath;

    public DeletedFileInfo(File file) {
      mParentPath = file.getParent();
      mFullPath = file.getPath();
    }

    public String getParentPath() {
      return mParentPath;
    }

    public String getFullPath() {
      return mFullPath;
    }

    /**
     * Compares the full path with the client path of every workspace listed for the project; a
     * null list means no roots, so the result is false.
     */
    public boolean isWorkspaceRoot() {
      List<WorkspaceInfo> workspaces =
              PlasticManager.getInstance(mProject).getWorkspacesForProject();
      if (workspaces == null)
        return false;

      for (WorkspaceInfo workspace : workspaces) {
        if (PathComparator.isSamePath(getFullPath(), workspace.getClientPath()))
          return true;
      }
      return false;
    }
  }
}
