/*
 * Reverts local changes through Plastic undo operations when the IDE asks for a rollback. Changes
 * and modified files are turned into java.io.File paths and passed together to one
 * UndoChangesOperation rooted at the project base path. After a change rollback, every path those
 * changes touch is marked dirty so its status is read again. Rolling back an unchanged file
 * instead runs as a background task that undoes the checkout of that single file and shows any
 * errors it collected in a dialog.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.UncoUnchangedOperation;
import com.zenbevio.versioncontrol.intellij.operations.UndoChangesOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PlasticRollbackEnvironment implements RollbackEnvironment {
    private final Project mProject;

    public PlasticRollbackEnvironment(Project project) {
        mProject = project;
    }

    @NotNull
    @Override
    public String getRollbackOperationName() {
        return "Rollback";
    }

    @Override
    public void rollbackChanges(List<? extends Change> changes, List<VcsException> vcsExceptions,
                                @NotNull RollbackProgressListener listener) {
        // The listener only gets an indeterminate state; no per-file progress is reported because
        // all files go to a single undo call.
        listener.indeterminate();
        // Each change yields one path: the after revision, or the before revision for a deletion;
        // a change with neither revision is dropped by the null filter.
        List<File> affectedFiles = changes.stream()
                .map(this::getAffectedFileFrom)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        revertFiles(affectedFiles);
        // Dirty marking comes after the undo so the status read afterwards reflects the reverted
        // files.
        markChangesAsDirty(changes);
    }

    @Override
    public void rollbackMissingFileDeletion(List<? extends FilePath> files,
                                            List<? super VcsException> exceptions,
                                            RollbackProgressListener listener) {
        exceptions.add(new VcsException("Rollback missing file deletion is not implemented"));
    }

    @Override
    public void rollbackModifiedWithoutCheckout(List<? extends VirtualFile> files,
                                                List<? super VcsException> exceptions,
                                                RollbackProgressListener listener) {
        listener.indeterminate();
        List<File> result = new ArrayList<>();
        for (VirtualFile virtualFile : files) {
            result.add(new File(virtualFile.getPath()));
        }
        revertFiles(result);
    }

    @Override
    public void rollbackIfUnchanged(VirtualFile file) {
        // The undo runs in the background through PlasticVcs.runTask rather than on the calling
        // thread.
        Task.Backgroundable rollbackTask = new Task.Backgroundable(mProject, "Rolling back unchanged file") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                VirtualFile vParent = file.getParent();
                // A file with no parent, such as a filesystem root, is skipped because the
                // operation is built from the parent directory.
                if (vParent == null) return;

                File parent = new File(vParent.getPath());
                File ioFile = new File(file.getPath());

                UncoUnchangedOperation uncoUnchanged = new UncoUnchangedOperation(parent, new File[]{ioFile});
                uncoUnchanged.executeOrLog(mProject, false, false);

                // Errors the operation collected are shown in a dialog whose title comes from the
                // localized plastic title key.
                AbstractVcsHelper.getInstance(mProject).showErrors(uncoUnchanged.getAllErrors(),
                        Localization.bind("dialog.title.plastic"));
            }
        };
        PlasticVcs.getInstance(mProject).runTask(rollbackTask);
    }

    private void revertFiles(List<File> filesToRevert) {
        // An empty list returns early so no undo operation is started.
        if (filesToRevert.isEmpty()) return;

        File[] fileArray = filesToRevert.toArray(new File[0]);
        // All files are undone in one operation that uses the project base path as its directory.
        UndoChangesOperation undo = new UndoChangesOperation(mProject.getBasePath(), fileArray);
        undo.executeOrLog(mProject, false, false);
    }

    private File getAffectedFileFrom(Change change) {
        ContentRevision revision = change.getAfterRevision();
        if (revision == null) {
            revision = change.getBeforeRevision();
        }
        // Null when a change has neither revision; rollbackChanges filters these out.
        return revision != null ? revision.getFile().getIOFile() : null;
    }

    private void markChangesAsDirty(List<? extends Change> changes) {
        for (Change change : changes) {
            // Both revisions are checked because a move or rename has different before and after
            // paths, while an addition or deletion has only one.
            if (change.getBeforeRevision() != null) {
                PlasticFile.setDirty(mProject, change.getBeforeRevision().getFile());
            }

            if (change.getAfterRevision() != null) {
                PlasticFile.setDirty(mProject, change.getAfterRevision().getFile());
            }
        }
    }
}
