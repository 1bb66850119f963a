/*
 * Supplies IntelliJ with file annotations by running the Plastic annotate command in a short-lived
 * shell. Both annotate entry points go through getFileAnnotation, which checks the workspace and
 * preconditions before annotateFor retries doAnnotate up to three times. doAnnotate builds a
 * PlasticFileAnnotation that carries the file's history. Failure paths in these methods return an
 * empty annotation instead of throwing. Exhausted retries are counted under mLock, and reaching
 * the limit pauses annotation for several minutes.
 */
package com.zenbevio.versioncontrol.intellij.application.annotation;

import com.codicesoftware.plastic.commands.AnnotateCommand;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.application.PlasticFileRevision;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticAnnotationProvider implements AnnotationProvider
{
    private final Project mProject;

    /**
     * Number of exhausted-retry failures that starts a pause; the counter goes back to zero when
     * it is reached.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * Length of the pause, which recordFailedAttempt converts to 300000 ms.
     */
    private static final int SKIP_ANNOTATE_MINUTES = 5;

    /**
     * Both this counter and skipUntilTimestamp are shared across calls and guarded by mLock; a
     * null timestamp means annotation is not paused.
     */
    private int failedAttempts = 0;
    private Date skipUntilTimestamp = null;
    private final Object mLock = new Object();

    public PlasticAnnotationProvider(Project project)
    {
        mProject = project;
    }

    public boolean isAnnotationValid(@NotNull VcsFileRevision rev)
    {
        return true;
    }

    @NotNull
    public FileAnnotation annotate(@NotNull VirtualFile file, VcsFileRevision revision)
    {
        // The cast assumes the revision is a PlasticFileRevision; any other VcsFileRevision type
        // throws ClassCastException here.
        PlasticFileRevision rev = (PlasticFileRevision) revision;
        return getFileAnnotation(rev, file);
    }

    @NotNull
    public FileAnnotation annotate(@NotNull VirtualFile file)
    {
        // A null revision makes annotateFor annotate the local file path instead of a revision
        // spec.
        return getFileAnnotation(null, file);
    }

    private FileAnnotation getFileAnnotation(PlasticFileRevision rev, @NotNull VirtualFile file)
    {
        WorkspaceInfo wkInfo =
                PlasticManager.getInstance(mProject).getWorkspaceForVirtualFile(file);

        if (wkInfo == null)
            return emptyAnnotation(file);

        // Disabled settings, an active pause, a missing file or a file that cannot be annotated
        // all give an empty annotation before any shell is built.
        if (!canRunAnnotation(file))
            return emptyAnnotation(file);

        PlasticEphemeralShell shell = null;

        try {
            // If build throws, shell stays null and the finally block skips close; otherwise the
            // shell is closed after annotateFor returns.
            shell = PlasticEphemeralShell.build();

            return annotateFor(rev, file, wkInfo, shell);
        } catch (PlasticException ex) {
            // A failure here gives an empty annotation and is not counted toward the pause.
            return emptyAnnotation(file);
        } finally {
            if (shell != null)
                shell.close();
        }
    }

    private FileAnnotation annotateFor(PlasticFileRevision rev, @NotNull VirtualFile file,
                                       @NotNull WorkspaceInfo wkInfo, @NotNull PlasticEphemeralShell shell)
    {
        VcsException lastException = null;

        VcsRevisionNumber revision = null;
        String spec = file.getPath();

        if (rev != null) {
            // we know that this PlasticFileRevision stores the revision number encoding -- getFileAnnotation()
            // explicitly comes from PlasticFileRevision mechanism through annotate() calls
            revision = rev.getRevisionNumber();
            // For example, revision id 42 and repository spec R give the spec "revid:42@R".
            spec = "revid:" + rev.getRevisionId() + "@" + rev.getRepositorySpec();
        }

        // Three attempts at most; the first success returns, and only the last failure is kept for
        // the error dialog.
        for (int i = 0; i < 3; i++)
        {
            try {
                return doAnnotate(spec, revision, file, wkInfo, shell);
            } catch (PlasticException | IOException ex) {
                lastException = new VcsException(Localization.bind(
                        "error.encountered",
                        String.format("Unable to load annotations for file '%s': %s",
                                file.getPath(),
                                ex.getMessage())));
            }
        }

        // One failure is recorded per exhausted call, not per attempt, so five fully failed calls
        // (15 attempts) start the pause.
        recordFailedAttempt();

        // lastException is non-null here, because reaching this line requires all three attempts
        // to have thrown.
        AbstractVcsHelper.getInstance(mProject).showError(lastException,
                Localization.bind("dialog.title.plastic"));

        return emptyAnnotation(file);
    }

    private FileAnnotation doAnnotate(String spec, VcsRevisionNumber revision,
                                      @NotNull VirtualFile file, @NotNull WorkspaceInfo wkInfo,
                                      @NotNull PlasticEphemeralShell shell)
            throws PlasticException, IOException
    {
        // A file deleted after canRunAnnotation gives an empty annotation without throwing, which
        // counts as success and ends the retries.
        if (!file.exists())
            return emptyAnnotation(file);

        AnnotateCommand cmd = new AnnotateCommand(wkInfo, spec);
        cmd.execute(shell);

        PlasticAnnotationInfo annotationInfo = new PlasticAnnotationInfo(file,
                cmd.getAnnotatedLines());

        // getHistory may return null, which PlasticFileAnnotation's revisionsNotEmpty treats as no
        // revisions.
        return new PlasticFileAnnotation(mProject, file, annotationInfo, getHistory(file), revision);
    }

    private List<VcsFileRevision> getHistory(@NotNull VirtualFile file)
    {
        List<VcsFileRevision> results = new ArrayList<VcsFileRevision>();

        try
        {
            // History is queried by the file's path, not by the revision spec used for annotate.
            RevisionInfo[] history = QueryCommands.GetHistory(ActionUtils.getCorrectPath(file));

            for (RevisionInfo revision : history)
                results.add( new PlasticFileRevision(revision, file));
        }
        catch (PlasticException ex)
        {
            // A history failure drops any partial list and returns null instead of failing the
            // whole annotation.
            return null;
        }
        return results;
    }

    private boolean canRunAnnotation(VirtualFile file)
    {
        if (!PlasticSettings.getSettings(mProject).isEnabled())
            return false;

        if (shouldSkipAnnotate())
            return false;

        if (!file.exists())
            return false;

        PlasticFile plasticFile = PlasticFile.create(file);
        if (!plasticFile.canBeAnnotated(mProject))
            return false;

        return true;
    }

    private boolean shouldSkipAnnotate()
    {
        synchronized(mLock)
        {
            if (skipUntilTimestamp == null)
                return false;

            // Once the pause has passed this returns false, but the timestamp stays set until the
            // next pause replaces it.
            return new Date().before(skipUntilTimestamp);
        }
    }

    private FileAnnotation emptyAnnotation(VirtualFile file)
    {
        return new PlasticFileAnnotation(mProject, file, null, null, null);
    }

    private void recordFailedAttempt()
    {
        synchronized(mLock) {
            failedAttempts++;

            // after too many failures, annotation is suspended for a while
            if (failedAttempts >= MAX_FAILED_ATTEMPTS)
            {
                failedAttempts = 0;
                // A fifth failure at time t sets the pause end to t + 5 * 60 * 1000 = t + 300000
                // ms; the long literal keeps the product in long arithmetic.
                skipUntilTimestamp = new Date(new Date().getTime() +
                        (SKIP_ANNOTATE_MINUTES * 60 * 1000L));
            }
        }
    }
}
