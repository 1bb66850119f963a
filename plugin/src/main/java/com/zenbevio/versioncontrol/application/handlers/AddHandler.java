/*
 * Collects files to put under Plastic control and adds them in one operation. processFiles uses
 * the project's standard Add confirmation setting, and whether the files came from a refresh, to
 * decide which files to store in mAddedFiles, asking the user through a dialog when required.
 * execute then runs a single AddOperation on that array and afterwards marks each stored file
 * dirty so its status is recomputed. Each processFiles call replaces the stored array instead of
 * appending to it.
 */
package com.zenbevio.versioncontrol.application.handlers;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsConfiguration;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.AddOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class AddHandler extends BaseHandler {
    /**
     * Files chosen by the last processFiles call. It is null until then, and an empty array when
     * the user cancels the dialog.
     */
    private VirtualFile[] mAddedFiles;

    public AddHandler(Project project) {
        super(project);
    }

    @Override
    public void execute() {
        // Returning here, before the try, keeps refreshStatuses from iterating a null array.
        if (mAddedFiles == null || mAddedFiles.length == 0)
            return;
        try {
            waitInOfflineMode();
            AddOperation addOperation = new AddOperation(mAddedFiles, true);
            addOperation.executeOrLog(mProject, true, false);
        } finally {
            refreshStatuses();
        }
    }

    public void processFiles(List<VirtualFile> vFiles, boolean fromRefresh) {
        selectFilesToAdd(vFiles, fromRefresh);
    }

    private void waitInOfflineMode() {
        // When the VCS is not enabled, the add first waits half a second; an interruption just
        // ends the wait early.
        if (PlasticVcs.getInstance(mProject).isEnabled())
            return;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // ok
        }
    }

    private void selectFilesToAdd(List<VirtualFile> vFiles, boolean fromRefresh) {
        VcsShowConfirmationOption option = ProjectLevelVcsManager.getInstance(mProject).getStandardConfirmation(
                VcsConfiguration.StandardConfirmation.ADD, PlasticVcs.getInstance(mProject));

        if (option.getValue() == VcsShowConfirmationOption.Value.DO_NOTHING_SILENTLY) {
            return;
        }

        if (option.getValue() == VcsShowConfirmationOption.Value.SHOW_CONFIRMATION) {
            // Files reported by a refresh never get a confirmation dialog, so under this setting
            // nothing is selected for them.
            if (!fromRefresh) {
                Ref<Collection<FilePath>> ref = Ref.create();

                List<FilePath> filePaths = vFiles.stream().map(VcsUtil::getFilePath).toList();

                // invokeAndWait shows the dialog on the event thread and blocks this thread until
                // the user answers; the Ref carries the result out of the lambda.
                ApplicationManager.getApplication().invokeAndWait(() -> {
                    ref.set(AbstractVcsHelper.getInstance(mProject).selectFilePathsToProcess(
                            filePaths,
                            Localization.bind("add.operation.title"),
                            Localization.bind("add.multiple.files.prompt"),
                            Localization.bind("add.single.file.title"),
                            Localization.bind("add.single.file.prompt"),
                            option
                    ));
                });
                Collection<FilePath> selectedFilePaths = ref.get();
                // A null result (dialog cancelled) gives an empty array, and chosen paths that
                // have no VirtualFile are dropped.
                mAddedFiles = selectedFilePaths == null ? new VirtualFile[0] : selectedFilePaths
                        .stream()
                        .map(FilePath::getVirtualFile)
                        .filter(Objects::nonNull)
                        .toArray(VirtualFile[]::new);
            }

            return;
        }

        if (option.getValue() == VcsShowConfirmationOption.Value.DO_ACTION_SILENTLY) {
            if (!fromRefresh) {
                mAddedFiles = vFiles.toArray(VirtualFile[]::new);
                return;
            }

            // For files that came from a refresh, the separate add-external-files-silently flag
            // decides whether they are added at all.
            VcsConfiguration vcsConfig = VcsConfiguration.getInstance(mProject);
            if (vcsConfig.ADD_EXTERNAL_FILES_SILENTLY) {
                mAddedFiles = vFiles.toArray(VirtualFile[]::new);
            }
        }
    }

    private void refreshStatuses() {
        for (VirtualFile vFile : mAddedFiles) {
            PlasticFile.setDirty(mProject, vFile);
        }
    }
}
