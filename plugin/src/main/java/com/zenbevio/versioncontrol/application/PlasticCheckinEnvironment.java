/*
 * Turns IDE commit and scheduling requests into Plastic operations. The commit overloads end in
 * commit with four arguments, which collects one IO file per change and hands the whole list to
 * doCommit. doCommit runs a single CheckinOperation and returns the errors it gathered. Missing
 * files are queued through a DeleteHandler, and unversioned files are added through ActionAdd,
 * with both methods returning an empty error list.
 */
package com.zenbevio.versioncontrol.application;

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
import com.zenbevio.versioncontrol.actions.ActionAdd;
import com.zenbevio.versioncontrol.application.handlers.DeleteHandler;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckinOperation;
import com.zenbevio.versioncontrol.ui.CheckinOptionsPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticCheckinEnvironment implements CheckinEnvironment {
    /**
     * The VCS instance supplies the project that every operation and panel here works against.
     */
    private final PlasticVcs mPlasticVcs;

    PlasticCheckinEnvironment(PlasticVcs vcs) {
        mPlasticVcs = vcs;
    }

    @Override
    public boolean isRefreshAfterCommitNeeded() {
        return true;
    }

    @Override
    public @Nullable RefreshableOnComponent createAdditionalOptionsPanel(
        CheckinProjectPanel panel,
        PairConsumer<Object, Object> additionalDataConsumer) {
        // The panel is built from the project alone; the commit panel and the
        // additionalDataConsumer are not used.
        return new CheckinOptionsPanel(mPlasticVcs.getProject());
    }

    @Override
    public @Nullable String getDefaultMessageFor(FilePath[] filesToCheckin) {
        return null;
    }

    @Override
    public @Nullable String getHelpId() {
        return null;
    }

    @Override
    public @NlsContexts.Tooltip String getCheckinOperationName() {
        // The label comes from the localization bundle, so it follows the IDE language.
        return Localization.bind("operation.name.submit");
    }

    @Override
    public @Nullable List<VcsException> commit(
        @NotNull List<? extends Change> changes,
        @NotNull @NlsSafe String preparedComment) {
        // Passes a fresh context and no feedback; the four-argument overload never reads either
        // of them.
        return commit(changes, preparedComment, new CommitContext(), null);
    }

    @Override
    public @Nullable List<VcsException> commit(
        @NotNull List<? extends Change> changes,
        @NotNull @NlsSafe String commitMessage,
        @NotNull CommitContext commitContext,
        @NotNull Set<? super @NlsContexts.DetailedDescription String> feedback) {
        // One path per change: the after revision is preferred and the before revision is the
        // fallback. A modification or rename contributes its new path, and a deletion, which has
        // no after revision, contributes its old path.
        List<File> paths = new ArrayList<>();
        for (Change c : changes) {
            ContentRevision contentRevision = c.getAfterRevision();
            if (contentRevision == null) {
                contentRevision = c.getBeforeRevision();
            }

            // A change with neither revision has no file to submit and is skipped.
            if (contentRevision == null) {
                continue;
            }

            paths.add(contentRevision.getFile().getIOFile());
        }

        // If every change was skipped, the list is empty and doCommit returns an empty error list
        // without starting a checkin.
        return doCommit(paths, commitMessage);
    }

    @Override
    public @Nullable List<VcsException> scheduleMissingFileForDeletion(@NotNull List<? extends FilePath> files) {
        // Missing files have no VirtualFile, so they are queued by their IO path.
        DeleteHandler handler = new DeleteHandler(mPlasticVcs.getProject());
        for (FilePath filePath : files) {
            handler.processFile(filePath.getIOFile());
        }
        // execute runs once, after every path has been handed to the handler.
        handler.execute();

        // An empty list tells the IDE that no errors occurred.
        return Collections.emptyList();
    }

    @Override
    public @Nullable List<VcsException> scheduleUnversionedFilesForAddition(@NotNull List<? extends VirtualFile> files) {
        ActionAdd add = new ActionAdd();
        // All files go to ActionAdd in a single call as an array.
        add.processFiles(mPlasticVcs.getProject(), files.toArray(new VirtualFile[0]));
        return Collections.emptyList();
    }

    @Override
    public boolean keepChangeListAfterCommit(ChangeList changeList) {
        // Returning false lets the IDE discard the changelist once the commit has finished.
        return false;
    }

    /**
     * Builds one CheckinOperation for all paths and copies out its errors after it has run, so the
     * caller gets a non-null list even when nothing was submitted.
     */
    private List<VcsException> doCommit(@NotNull List<File> paths, String comment) {
        ArrayList<VcsException> errors = new ArrayList<>();
        if (!paths.isEmpty()) {
            CheckinOperation ciOp = new CheckinOperation(paths.toArray(new File[paths.size()]),
                comment, false);
            ciOp.executeOrLog(mPlasticVcs.getProject(), true, false);
            // Errors are read only after executeOrLog has returned.
            errors.addAll(ciOp.getAllErrors());
        }

        return errors;
    }
}
