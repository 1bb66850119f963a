/*
 * Collects move and rename events through onFileRenamedOrMoved and replays them through version
 * control when execute runs. execute first takes out every entry whose old path is a local
 * workspace root and moves that workspace as a whole, then collects the parent directories of the
 * remaining entries, adds any that are not controlled yet, and moves or renames each entry in
 * order. Afterwards each destination is marked dirty, the collected directories are marked dirty
 * after asynchronous refreshes, and a workspace move marks the whole project dirty.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commands.GetWorkspaceFromPathCommand;
import com.codicesoftware.plastic.commands.MoveWorkspaceCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.PathComparator;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.intellij.operations.AddOperation;
import com.zenbevio.versioncontrol.intellij.operations.MoveRenameOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoveRenameHandler extends BaseHandler {
  protected MoveRenameHandler(Project project) {
    super(project);
  }

  /**
   * Pending events in arrival order; processAnyWorkspaceMove replaces this list with one that no
   * longer holds workspace-root entries.
   */
  private List<PlasticMovedFileInfo> mMovedFileInfos = new ArrayList<PlasticMovedFileInfo>();

  public void onFileRenamedOrMoved(File file,
                                   String newParentPath,
                                   String newName) {
    mMovedFileInfos.add(new PlasticMovedFileInfo(file, newParentPath, newName));
  }

  @Override
  public void execute() throws VcsException {
    if (mMovedFileInfos.size() == 0)
      return;

    // Must run before the directories are collected, since it removes the workspace-root entries
    // whose parents would otherwise be added and refreshed.
    boolean workspaceMoved = processAnyWorkspaceMove();

    Set<VirtualFile> operationDirectories = getDirectoriesAffectedByOperation();

    // Directories involved that are not controlled yet are added before any entry is moved into or
    // out of them.
    addPrivateDirectories(operationDirectories);

    PlasticProgressIndicator.setText("Moving files in Unity Version Control");
    for (PlasticMovedFileInfo info : mMovedFileInfos) {
      PlasticProgressIndicator.setText2(info.getOperationSource());
      processMoveOrRename(info);

      setDirty(info.getOperationDestination());
    }

    // Directory refreshes are queued only after every move or rename has been run.
    refresh(operationDirectories);

    // A moved workspace changes the status of every file under it, so the whole scope is marked
    // dirty rather than single paths.
    if (workspaceMoved)
      VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
  }

  /*
  * If any of the moved elements is the root of a workspace
  * then call the MoveWorkspace command instead the generic Move one.
  * The goal of this method is to remove the "handled" infos from the mMovedFileInfos list.
  * It returns true if any workspace was moved. false otherwise.
  */
  private boolean processAnyWorkspaceMove()
          throws VcsException {
    boolean workspaceMoved = false;

    List<PlasticMovedFileInfo> auxMovedFileInfos = new ArrayList<PlasticMovedFileInfo>();
    for (PlasticMovedFileInfo info : mMovedFileInfos) {
      if (info.isWorkspaceRoot()) {
        processWorkspaceMove(info);
        workspaceMoved = true;
        continue;
      }
      auxMovedFileInfos.add(info);
    }

    mMovedFileInfos = auxMovedFileInfos;
    return workspaceMoved;
  }

  private void setDirty(String path) {
    setDirty(VcsUtil.getVirtualFile(path));
  }

  private void setDirty(VirtualFile vFile) {
    PlasticFile.setDirty(mProject, vFile);
  }

  private Set<VirtualFile> getDirectoriesAffectedByOperation() {
    Set<VirtualFile> affectedDirectories = new HashSet<VirtualFile>();

    for (PlasticMovedFileInfo info : mMovedFileInfos) {
      // The old parent is collected for every entry, whatever the operation type.
      VirtualFile oldParent =
              VirtualFileExplorer.getFromPath(info.mOldParentPath);

      affectedDirectories.add(oldParent);
      // An entry that keeps its name counts as a move, so its new parent is collected too; a
      // changed name counts as a rename and only the old parent is taken. For example, a/x.txt to
      // b/x.txt collects a and b, while a/x.txt to a/y.txt collects only a.
      if (info.getOperationType() == PlasticMovedFileInfo.MOVE_OPERATION) {
        VirtualFile newParent =
                VirtualFileExplorer.getFromPath(info.mNewParentPath);

        affectedDirectories.add(newParent);
      }
    }

    return affectedDirectories;
  }

  private void addPrivateDirectories(Set<VirtualFile> operationDirectories)
          throws VcsException {
    List<VirtualFile> directoriesToAdd = new ArrayList<VirtualFile>();
    for (VirtualFile operationDirectory : operationDirectories) {
      // Each directory's status is fetched; those not controlled are gathered so one add operation
      // covers them all.
      FStat directoryStat = PlasticFile.create(operationDirectory).getFstat(this.mProject);

      if (!directoryStat.isControlled()) {
        directoriesToAdd.add(operationDirectory);
      }
    }

    if (!directoriesToAdd.isEmpty()) {
      AddOperation addOperation = new AddOperation(directoriesToAdd.toArray(new VirtualFile[directoriesToAdd.size()]), false);
      addOperation.executeOrLog(mProject, true, false);
    }
  }

  private void refresh(Set<VirtualFile> operationDirectories) {
    for (final VirtualFile vFile : operationDirectories) {
      // The dirty mark is set inside the refresh callback so it follows the file system refresh;
      // vFile is final so the anonymous runnable can capture it.
      VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
        public void run() {
          setDirty(vFile);
        }
      });
    }
  }

  private void processWorkspaceMove(PlasticMovedFileInfo info)
          throws VcsException {
    // The workspace is looked up from the old root path; a null result means none was found, and
    // then nothing is moved for this entry.
    GetWorkspaceFromPathCommand gwp =
            new GetWorkspaceFromPathCommand(info.getOldFilePath());

    WorkspaceInfo wkInfo;
    try {
      wkInfo = gwp.execute();
    } catch (PlasticException ex) {
      // Library errors are wrapped so callers of execute only deal with VcsException.
      throw new VcsException(ex);
    }

    if (wkInfo == null)
      return;

    MoveWorkspaceCommand mwk =
            new MoveWorkspaceCommand(wkInfo, info.getOperationDestination());

    try {
      mwk.execute();
    } catch (PlasticException ex) {
      throw new VcsException(ex);
    }

    // The root path has changed, so the workspace list is reloaded, and after a refresh the cached
    // file status is invalidated so statuses are worked out again for the new location.
    PlasticVcs.getInstance(mProject).reloadWorkspaces();
    VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
    public void run() {
      PlasticFile.invalidateFstat(mProject);
      FileStatusManager.getInstance(mProject).fileStatusesChanged();
    }
  });
  }

  private void processMoveOrRename(PlasticMovedFileInfo info)
          throws VcsException {
    MoveRenameOperation mv = new MoveRenameOperation(
            info.getOperationSource(), info.getOperationDestination());
    mv.executeOrLog(mProject, true, false);
  }

  private class PlasticMovedFileInfo {
    private String mOldParentPath;
    private String mNewParentPath;
    private String mOldName;
    private String mNewName;
    private String mOldFilePath;

    /**
     * Codes returned by getOperationType.
     */
    static final int RENAME_OPERATION = 0;
    static final int MOVE_OPERATION = 1;

    public PlasticMovedFileInfo(File file,
                                String newParentPath,
                                String newName) {
      mOldParentPath = file.getParent();
      mOldFilePath = file.getPath();
      mOldName = file.getName();
      // Forward slashes in the new parent are switched to the platform separator so
      // getOperationDestination joins it with File.separatorChar consistently; on Windows C:/w/src
      // becomes C:\w\src.
      mNewParentPath = newParentPath.replace('/', File.separatorChar);
      mNewName = newName;
    }

    public String getOldParentPath() {
      return mOldParentPath;
    }

    public String getOldFilePath() {
      return mOldFilePath;
    }

    public String getNewParentPath() {
      return mNewParentPath;
    }

    public String getNewName() {
      return mNewName;
    }

    public int getOperationType() {
      if (isSameName())
        return MOVE_OPERATION;

      return RENAME_OPERATION;
    }

    private boolean isSameName() {
      // Exact, case-sensitive comparison: renaming x.txt to X.txt counts as a changed name and so
      // as a rename.
      return getOldName().compareTo(getNewName()) == 0;
    }

    public String getOldName() {
      return mOldName;
    }

    public String getOperationSource() {
      return getOldFilePath();
    }

    public String getOperationDestination() {
      // Joins new parent and new name, so parent /w/src and name B.java give /w/src/B.java where
      // the separator is '/'.
      return getNewParentPath() + File.separatorChar + getNewName();
    }

    public boolean isWorkspaceRoot(){
      // Matches the old path, where the root was before the move, against the client path of each
      // local own workspace; a null array means no roots.
      WorkspaceInfo[] workspaces =
              PlasticManager.getInstance(mProject).getLocalOwnWorkspaces();
      if (workspaces == null)
        return false;

      for (WorkspaceInfo workspace : workspaces) {
        if (PathComparator.isSamePath(getOldFilePath(), workspace.getClientPath()))
          return true;
      }
      return false;
    }
  }
}
