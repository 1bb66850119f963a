/*
 * Queues files deleted in the IDE and removes them from Plastic control. processFiles filters a
 * batch of VirtualFiles through the project's standard Remove confirmation, showing a selection
 * dialog when configured, while processFile queues a plain java.io.File without asking. Both
 * routes refuse any path equal to a workspace client path and show a warning instead. execute then
 * runs one DeleteOperation per queued entry, in queue order, and marks each entry's parent
 * directory dirty. Entries accumulate in mDeletedFileInfos across calls.
 */
package com.zenbevio.versioncontrol.application.handlers;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.PathComparator;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.DeleteOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeleteHandler extends BaseHandler {
    /**
     * Pending deletions stored as path strings rather than VirtualFiles; execute reads only these
     * paths.
     */
    private final ArrayList<DeletedFileInfo> mDeletedFileInfos;

    public DeleteHandler(Project project) {
        super(project);
        mDeletedFileInfos = new ArrayList<>();
    }

    public void processFiles(List<VirtualFile> vFiles, boolean fromRefresh) {
        selectFilesToDelete(vFiles, fromRefresh);
    }

    /**
     * Queues a file that may be gone from disk (and so has no VirtualFile), without asking. A
     * workspace root is never queued; the user only gets a warning.
     */
    public void processFile(File file) {
        DeletedFileInfo info = new DeletedFileInfo(file.getParent(), file.getPath());
        if (info.isWorkspaceRoot()) {
            showDeleteWorkspaceWarning();
            return;
        }
        mDeletedFileInfos.add(info);
    }

    private void showDeleteWorkspaceWarning() {
        // invokeLater posts the warning to the event thread without blocking the caller, which
        // goes on with the remaining files.
        ApplicationManager.getApplication().invokeLater(
                () -> Messages.showWarningDialog(
                        mProject, Localization.bind("delete.workspace"), Localization.bind("dialog.title.plastic")));
    }

    @Override
    public void execute() {
        if (mDeletedFileInfos.isEmpty()) {
            return;
        }

        PlasticProgressIndicator.setText(Localization.bind("deleting.files.message"));
        // For each entry the progress detail shows its path, then the delete runs and the parent
        // directory, resolved from its stored path, is marked dirty so its status is refreshed.
        for (DeletedFileInfo info : mDeletedFileInfos) {
            PlasticProgressIndicator.setText2(info.getFullPath());
            processDelete(info);
            PlasticFile.setDirty(mProject, VcsUtil.getVirtualFile(info.getParentPath()));
        }
    }

    private void processDelete(final DeletedFileInfo info) {
        DeleteOperation delete = new DeleteOperation(info.getFullPath());
        delete.executeOrLog(mProject, true, false);
    }

    private void selectFilesToDelete(List<VirtualFile> vFiles, boolean fromRefresh) {
        // Deletions seen during a refresh are ignored entirely, whatever the confirmation setting.
        if (fromRefresh)
            return;

        VcsShowConfirmationOption option = ProjectLevelVcsManager.getInstance(mProject).getStandardConfirmation(
                VcsConfiguration.StandardConfirmation.REMOVE, PlasticVcs.getInstance(mProject));

        if (option.getValue() == VcsShowConfirmationOption.Value.DO_NOTHING_SILENTLY) {
            return;
        }

        if (option.getValue() == VcsShowConfirmationOption.Value.SHOW_CONFIRMATION) {
            Ref<Collection<FilePath>> ref = Ref.create();

            List<FilePath> filePaths = vFiles.stream().map(VcsUtil::getFilePath).toList();

            // The dialog runs on the event thread through invokeAndWait, blocking until the user
            // confirms or cancels.
            ApplicationManager.getApplication().invokeAndWait(() -> {
                ref.set(AbstractVcsHelper.getInstance(mProject).selectFilePathsToProcess(
                        filePaths,
                        Localization.bind("delete.operation.title"),
                        Localization.bind("delete.multiple.files.prompt"),
                        Localization.bind("delete.single.file.title"),
                        Localization.bind("delete.single.file.prompt"),
                        option
                ));
            });

            Collection<FilePath> selectedFilePaths = ref.get();
            // A null result means the dialog was cancelled, and nothing is queued. Otherwise the
            // chosen FilePaths are matched back to the original VirtualFiles by path: a selected
            // path of /ws/a.txt keeps the VirtualFile whose path is /ws/a.txt.
            if (selectedFilePaths != null) {
                List<VirtualFile> selectedVFiles = vFiles
                        .stream()
                        .filter(vf -> selectedFilePaths.stream()
                                .anyMatch(fp -> PathComparator.isSamePath(fp.getPath(), vf.getPath())))
                        .toList();
                addToFilesToDelete(selectedVFiles);
            }

            return;
        }

        if (option.getValue() == VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY) {
            // With silent deletion every file in the batch is queued, minus any workspace roots.
            addToFilesToDelete(vFiles);
        }
    }

    private void addToFilesToDelete(List<VirtualFile> vFiles) {
        for (VirtualFile vFile : vFiles) {
            DeletedFileInfo info = new DeletedFileInfo(vFile);
            if (info.isWorkspaceRoot()) {
                showDeleteWorkspaceWarning();
                continue;
            }
            mDeletedFileInfos.add(info);
        }
    }

    /**
     * An inner class, so isWorkspaceRoot can reach the handler's project.
     */
    private class DeletedFileInfo {
        private final String mParentPath;
        private final String mFullPath;

        public DeletedFileInfo(VirtualFile file) {
            // The file must have a parent directory, since that parent's path is read here.
            mParentPath = file.getParent().getPath();
            mFullPath = file.getPath();
        }

        public DeletedFileInfo(String parentPath, String fullPath) {
            mParentPath = parentPath;
            mFullPath = fullPath;
        }

        public String getParentPath() {
            return mParentPath;
        }

        public String getFullPath() {
            return mFullPath;
        }

        public boolean isWorkspaceRoot() {
            // A path counts as a workspace root when PathComparator matches it to the client path
            // of any workspace listed for the project; a null list means no match.
            List<WorkspaceInfo> workspaces = PlasticManager.getInstance(mProject).getWorkspacesForProject();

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
