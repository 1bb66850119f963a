/*
 * Reverts changes offline by writing each change's before-revision content back into the file.
 * Each revert is first recorded in the operation log as an undo and the file is marked dirty. The
 * text is then saved inside a write action, queued on the UI thread, or run at once in unit-test
 * mode, and the file is made read-only. Changes that cannot be reverted are added to the
 * exceptions list and the loop moves on. Restoring missing-file deletions throws
 * UnsupportedOperationException.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.rollback.DefaultRollbackEnvironment;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.UndoChangesOperation;
import com.zenbevio.versioncontrol.intellij.operations.VcsOperationLog;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticOfflineRollbackEnvironment extends DefaultRollbackEnvironment
{
    private final Project mProject;

    public PlasticOfflineRollbackEnvironment(Project project)
    {
        mProject = project;
    }

    @Override
    @NotNull
    public String getRollbackOperationName()
    {
        // The operation name shown to the user.
        return "Rollback";
    }

    @Override
    public void rollbackChanges(final List<? extends Change> changes,
                                final List<VcsException> exceptions,
                                @NotNull final RollbackProgressListener listener)
    {
        // Progress is determinate, and each change is passed to the listener before it is
        // processed.
        listener.determinate();
        for (Change change : changes)
        {
            listener.accept(change);
            ContentRevision beforeRevision = change.getBeforeRevision();

            // An added file has no before revision. It is reported, and the other changes are
            // still reverted.
            if (beforeRevision == null)
            {
                exceptions.add(new VcsException("Cannot revert file because original content is not available offline"));
                continue;
            }

            try
            {
                // getContent can throw VcsException; the catch below records it and moves on to
                // the next change.
                final String content = beforeRevision.getContent();

                final ContentRevision afterRevision = change.getAfterRevision();
                final VirtualFile file;
                // For a move or rename the content goes to the new location: a.txt moved to b.txt
                // has its old text written into b.txt.
                if (afterRevision != null && !afterRevision.getFile().equals(beforeRevision.getFile()))
                {
                    file = afterRevision.getFile().getVirtualFile();
                }
                else
                {
                    file = beforeRevision.getFile().getVirtualFile();
                }

                // The file is null when its path no longer exists in the virtual file system.
                if (content == null || file == null)
                {
                    exceptions.add(new VcsException("Cannot revert file " + beforeRevision.getFile() +
                            ": original content is not available offline"));
                    continue;
                }

                // The undo is logged with the file path before the asynchronous write is queued.
                VcsOperationLog.getInstance(mProject).addToLog(
                        new UndoChangesOperation(file.getPath(), new VirtualFile[]{file}));

                PlasticFile.setDirty(mProject, file);

                // The disposal check runs when the queued action runs, since the project may have
                // closed in the meantime.
                Runnable r = () -> ApplicationManager.getApplication().runWriteAction(() -> {
                    if (mProject.isDisposed()) return;
                    try
                    {
                        VfsUtil.saveText(file, content);
                        // The file is left read-only after its content is restored.
                        file.setWritable(false);
                    }
                    catch (IOException e)
                    {
                        AbstractVcsHelper
                                .getInstance(mProject)
                                .showError(new VcsException(e),
                                        Localization.bind("dialog.title.plastic"));
                    }
                });

                // In unit-test mode the write runs at once, so the content is already restored
                // when this method returns.
                if (ApplicationManager.getApplication().isUnitTestMode())
                    r.run();
                else
                    ApplicationManager.getApplication().invokeLater(r);
            }
            catch (VcsException ex)
            {
                exceptions.add(ex);
            }
        }
    }

    @Override
    public void rollbackMissingFileDeletion(List<? extends FilePath> files,
                                            List<? super VcsException> exceptions,
                                            RollbackProgressListener listener)
    {
        // Restoring files whose deletion was missing is not done offline; every call throws.
        throw new UnsupportedOperationException();
    }
}
