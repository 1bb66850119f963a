/*
 * Collects file moves and renames reported for a project and replays them in Plastic.
 * onFileRenamedOrMoved queues one entry per event. execute first moves any workspace whose root
 * was moved and drops those entries, then gathers the parent directories of the remaining entries,
 * adds the uncontrolled ones to Plastic, runs one MoveRenameOperation per entry and marks each
 * destination dirty. Finally it refreshes the gathered directories and, if a workspace moved,
 * marks the whole project dirty. A VcsException from any step is shown in an error dialog and
 * stops the remaining steps.
 */
package com.zenbevio.versioncontrol.application.handlers;

import com.codicesoftware.plastic.commands.GetWorkspaceFromPathCommand;
import com.codicesoftware.plastic.commands.MoveWorkspaceCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.PathComparator;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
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
    public MoveRenameHandler(Project project) {
        super(project);
    }

    /**
     * Queued entries. processAnyWorkspaceMove replaces this list with the entries that are not
     * workspace roots.
     */
    private List<PlasticMovedFileInfo> mMovedFileInfos = new ArrayList<>();

    public void onFileRenamedOrMoved(File file, String newParentPath,
                                      String newName) {
        mMovedFileInfos.add(new PlasticMovedFileInfo(file, newParentPath, newName));
    }

    @Override
    public void execute() {
        try {
            if (mMovedFileInfos.isEmpty())
                return;

            // Workspace moves run first because they remove their entries from mMovedFileInfos
            // before the directory set and the per-file moves are computed.
            boolean workspaceMoved = processAnyWorkspaceMove();

            Set<VirtualFile> operationDirectories = getDirectoriesAffectedByOperation();
            // Uncontrolled old and new parent directories are added to Plastic before any move
            // runs.
            addPrivateDirectories(operationDirectories);

            PlasticProgressIndicator.setText("Moving files in Unity Version Control");
            for (PlasticMovedFileInfo info : mMovedFileInfos) {
                PlasticProgressIndicator.setText2(info.getOperationSource());

                processMoveOrRename(info);
                setDirty(info.getOperationDestination());
            }

            refresh(operationDirectories);

            if (workspaceMoved)
                VcsDirtyScopeManager.getInstance(mProject).markEverythingDirty();
        } catch (VcsException ex) {
            AbstractVcsHelper.getInstance(mProject).showError(ex, Localization.bind("dialog.title.plastic"));
        }
    }


    private boolean processAnyWorkspaceMove() throws VcsException {
        boolean workspaceMoved = false;
        List<PlasticMovedFileInfo> auxMovedFileInfos = new ArrayList<>();

        for (PlasticMovedFileInfo info : mMovedFileInfos) {
            if (info.isWorkspaceRoot()) {
                // A workspace entry counts as moved even when processWorkspaceMove finds no
                // workspace and returns early.
                processWorkspaceMove(info);
                workspaceMoved = true;
            } else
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

    /**
     * Returns the old parent of every entry and, for moves only, the new parent. The set removes
     * duplicates, so ten files moved out of one folder yield that folder once.
     */
    private Set<VirtualFile> getDirectoriesAffectedByOperation() {
        Set<VirtualFile> affectedDirectories = new HashSet<>();

        for (PlasticMovedFileInfo info : mMovedFileInfos) {
            VirtualFile oldParent = VirtualFileExplorer.getFromPath(info.mOldParentPath);
            affectedDirectories.add(oldParent);

            if (info.getOperationType() == PlasticMovedFileInfo.MOVE_OPERATION){
                VirtualFile newParent = VirtualFileExplorer.getFromPath(info.mNewParentPath);
                affectedDirectories.add(newParent);
            }
        }

        return affectedDirectories;
    }

    private void addPrivateDirectories(Set<VirtualFile> operationDirectories) throws VcsException {
        List<VirtualFile> directoriesToAdd = new ArrayList<>();

        for (VirtualFile operationDirectory : operationDirectories) {
            // Each directory's status is read from its fstat, and only the uncontrolled ones are
            // collected for a single AddOperation.
            FStat directoryStat = PlasticFile.create(operationDirectory).getFstat(mProject);
            if (!directoryStat.isControlled())
                directoriesToAdd.add(operationDirectory);
        }

        if (!directoriesToAdd.isEmpty()) {
            AddOperation addOperation = new AddOperation(directoriesToAdd.toArray(new VirtualFile[0]), false);
            addOperation.executeOrLog(mProject, true, false);
        }
    }

    private void refresh(Set<VirtualFile> operationDirectories) {
        for (VirtualFile vFile : operationDirectories) {
            // Each directory is marked dirty only after the asynchronous VFS refresh finishes, so
            // the dirty scope sees the files as they now are on disk.
            VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
                public void run() {
                    setDirty(vFile);
                }
            });
        }
    }

    private void processWorkspaceMove(PlasticMovedFileInfo info) throws VcsException {
        // The workspace is looked up from the entry's old path. A PlasticException from either
        // command is rethrown as VcsException, and a null lookup result means nothing is moved.
        GetWorkspaceFromPathCommand gwp = new GetWorkspaceFromPathCommand(info.getOldFilePath());
        WorkspaceInfo wkInfo;
        try {
            wkInfo = gwp.execute();
        } catch (PlasticException ex) {
            throw new VcsException(ex);
        }

        if (wkInfo == null)
            return;

        MoveWorkspaceCommand mwk = new MoveWorkspaceCommand(wkInfo, info.getOperationDestination());
        try {
            mwk.execute();
        } catch (PlasticException ex) {
            throw new VcsException(ex);
        }

        // After the move the VCS reloads its workspaces. Once the VFS refresh ends, the cached
        // fstat data is invalidated and listeners are told that file statuses changed.
        PlasticVcs.getInstance(mProject).reloadWorkspaces();

        VirtualFileManager.getInstance().asyncRefresh(new Runnable() {
            public void run() {
                PlasticFile.invalidateFstat(mProject);
                FileStatusManager.getInstance(mProject).fileStatusesChanged();
            }
        });
    }

    private void processMoveOrRename(PlasticMovedFileInfo info) throws VcsException {
        MoveRenameOperation mv = new MoveRenameOperation(info.getOperationSource(),
                                                            info.getOperationDestination());
        mv.executeOrLog(mProject, true, false);
    }

    private class PlasticMovedFileInfo {
        private String mOldParentPath;
        private String mNewParentPath;
        private String mOldName;
        private String mNewName;
        private String mOldFilePath;

        /**
         * The kind of change, chosen by getOperationType from the names alone.
         */
        static final int RENAME_OPERATION = 0;
        static final int MOVE_OPERATION = 1;

        public PlasticMovedFileInfo(File file, String newParentPath,
                                    String newName) {
            mOldParentPath = file.getParent();
            mOldFilePath = file.getPath();
            mOldName = file.getName();
            // Forward slashes become the platform separator: on Windows, C:/ws/src becomes
            // C:\ws\src, matching the separator that getOperationDestination inserts.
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

        /**
         * An unchanged name means a move and a changed name means a rename. The comparison is
         * case-sensitive, so A.java to a.java counts as a rename, while A.java sent to /ws/lib
         * under the same name is a move.
         */
        public int getOperationType() {
            if (isSameName())
                return MOVE_OPERATION;

            return RENAME_OPERATION;
        }

        private boolean isSameName() {
            return getOldName().compareTo(getNewName()) == 0;
        }

        public String getOldName() {
            return mOldName;
        }

        public String getOperationSource() {
            return getOldFilePath();
        }

        public String getOperationDestination() {
            // Joins the new parent and the new name: /ws/lib and A.java give /ws/lib/A.java with
            // the platform separator.
            return getNewParentPath() + File.separatorChar + getNewName();
        }

        public boolean isWorkspaceRoot() {
            // Compares the old path with the client path of each local own workspace; a null array
            // means the entry is not a root.
            WorkspaceInfo[] workspaces = PlasticManager.getInstance(mProject).getLocalOwnWorkspaces();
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
