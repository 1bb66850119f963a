/*
 * Connects IntelliJ's commit dialog to Plastic. commit turns the selected changes into a list of
 * local files and hands them to a single CheckinOperation through doCommit; the errors that
 * operation collects become the result. Deletions of missing files are batched into one
 * DeleteHandler, and additions go through ActionAdd. Both use the project taken from the
 * PlasticVcs given at construction, which is the only state the class keeps.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;
import com.zenbevio.versioncontrol.intellij.actions.ActionAdd;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckinOperation;
import com.zenbevio.versioncontrol.intellij.ui.CheckinOptionsPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PlasticCheckinEnvironment implements CheckinEnvironment
{
    PlasticCheckinEnvironment(PlasticVcs vcs)
    {
        mPlasticVcs = vcs;
    }

    /**
     * Returning true asks the IDE to refresh file state after a commit, so committed files stop
     * showing as modified.
     */
    public boolean isRefreshAfterCommitNeeded()
    {
        return true;
    }

    /**
     * The panel and data consumer supplied by the IDE are not used; the options panel is built
     * only from the PlasticVcs.
     */
    public RefreshableOnComponent createAdditionalOptionsPanel(CheckinProjectPanel panel, PairConsumer<Object, Object> additionalDataConsumer)
    {
        return new CheckinOptionsPanel(mPlasticVcs);
    }

    /**
     * null leaves the commit message box without a default text.
     */
    public String getDefaultMessageFor(FilePath[] filesToCheckin)
    {
        return null;
    }

    public String getHelpId()
    {
        return null;
    }

    public String getCheckinOperationName()
    {
        return Localization.bind("operation.name.submit");
    }

    public List<VcsException> commit(@NotNull List<? extends Change> changes, @NotNull @NlsSafe String preparedComment)
    {
        // The two-argument form forwards with a fresh CommitContext and a null feedback set.
        return commit(changes, preparedComment, new CommitContext(), null);
    }

    public List<VcsException> commit(@NotNull List<? extends Change> changes,
                                     @NotNull @NlsSafe String commitMessage,
                                     @NotNull CommitContext commitContext,
                                     @NotNull Set<? super @NlsContexts.DetailedDescription String> feedback)
    {
        List<File> paths = new ArrayList<File>();
        // Each change contributes at most one path: its after revision, or, for a deletion with no
        // after revision, its before revision. A change with neither is skipped. A rename from
        // a.txt to b.txt yields only b.txt.
        for (Change change : changes)
        {
            ContentRevision contentRevision = change.getAfterRevision();
            if (contentRevision == null)
            {
                contentRevision = change.getBeforeRevision();
            }
            if (contentRevision == null)
            {
                continue;
            }
            paths.add(contentRevision.getFile().getIOFile());
        }
        return doCommit(paths, commitMessage);
    }

    public List<VcsException> scheduleMissingFileForDeletion(@NotNull List<? extends FilePath> files)
    {
        DeleteHandler handler = new DeleteHandler(mPlasticVcs.getProject());
        for (FilePath filePath : files)
        {
            handler.processFile(filePath.getIOFile());
        }
        // All paths are queued first and run as one batch. A failure yields a one-element list
        // holding the thrown exception; success yields an empty list.
        try
        {
            handler.execute();
        }
        catch (VcsException ex)
        {
            ArrayList<VcsException> result = new ArrayList<VcsException>();
            result.add(ex);
            return result;
        }
        return Collections.emptyList();
    }

    public List<VcsException> scheduleUnversionedFilesForAddition(@NotNull List<? extends VirtualFile> files)
    {
        // Errors from ActionAdd are not reported here, because this method always returns an empty
        // list.
        ActionAdd add = new ActionAdd();
        add.processFiles(mPlasticVcs.getProject(), files.toArray(new VirtualFile[0]));
        return Collections.emptyList();
    }

    public boolean keepChangeListAfterCommit(ChangeList changeList)
    {
        // false lets the IDE drop the change list once its files are committed.
        return false;
    }

    private List<VcsException> doCommit(@NotNull List<File> paths, String comment)
    {
        ArrayList<VcsException> errors = new ArrayList<VcsException>();
        // With no paths no operation runs and an empty list is returned, for example when every
        // change lacked both revisions.
        if (!paths.isEmpty())
        {
            CheckinOperation ciOp = new CheckinOperation(paths.toArray(new File[paths.size()]), comment, false);
            ciOp.executeOrLog(mPlasticVcs.getProject(), true, false);
            // The result lists every error the operation collected; an empty list is what the IDE
            // treats as a successful commit.
            errors.addAll(ciOp.getAllErrors());
        }
        return errors;
    }

    private final PlasticVcs mPlasticVcs;
}
