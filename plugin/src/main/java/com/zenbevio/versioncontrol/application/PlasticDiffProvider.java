/*
 * Supplies revision numbers and revision content for IDE diffs. getCurrentRevision first looks for
 * a pending change on the file: if there is one, it uses that change's before revision, and if
 * there is none, it asks Plastic for the file's internal revision info. createFileContent only
 * accepts Plastic revision numbers and wraps them in a PlasticContentRevision. The three
 * latest-revision queries show a "not implemented" dialog and return null.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commands.GetInternalRevisionInfoCommand;
import com.codicesoftware.plastic.core.PlasticConnectionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.diff.ItemLatestState;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.changes.PlasticContentRevision;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class PlasticDiffProvider implements DiffProvider {
    /**
     * Used for unexpected failures while reading revision info.
     */
    private static final Logger LOG = Logger.getInstance(PlasticDiffProvider.class);
    private final Project mProject;

    PlasticDiffProvider(Project project) {
        mProject = project;
    }

    @Override
    public VcsRevisionNumber getCurrentRevision(VirtualFile file) {
        Change change = ChangeListManager
            .getInstance(mProject)
            .getChange(file);

        // Without a pending change, the file is taken as unchanged, and its revision is read from
        // Plastic instead.
        if (change == null) {
            return getRevisionNumberFromFile(file);
        }
        return getRevisionNumberFromChange(change);
    }

    @Nullable
    @Override
    public VcsRevisionNumber getLatestCommittedRevision(VirtualFile vcsRoot) {
        showNotImplemented();
        return null;
    }

    @Override
    public ItemLatestState getLastRevision(FilePath filePath) {
        showNotImplemented();
        return null;
    }

    @Override
    public ItemLatestState getLastRevision(VirtualFile virtualFile) {
        showNotImplemented();
        return null;
    }

    @Override
    public ContentRevision createFileContent(
        VcsRevisionNumber revisionNumber,
        VirtualFile selectedFile) {
        // Any other revision number type yields null at the return below.
        if (revisionNumber instanceof PlasticVcsRevisionNumber revNumber) {
            // The FilePath is rebuilt from the virtual file's path string through a java.io.File.
            FilePath filePath = VcsUtil.getFilePath(new File(selectedFile.getPath()));
            return new PlasticContentRevision(mProject, filePath, revNumber);
        }

        return null;
    }

    /**
     * Returns the number of the version before the change, or null for an added file, which has no
     * before revision.
     */
    private VcsRevisionNumber getRevisionNumberFromChange(Change change) {
        ContentRevision beforeRevision = change.getBeforeRevision();
        if (beforeRevision != null) {
            return beforeRevision.getRevisionNumber();
        }
        return null;
    }

    private VcsRevisionNumber getRevisionNumberFromFile(VirtualFile file) {
        try {
            // The command is keyed by the file's path; the same path is stored in the resulting
            // revision number.
            GetInternalRevisionInfoCommand revInfoCommand =
                new GetInternalRevisionInfoCommand(file.getPath());
            revInfoCommand.execute();

            return new PlasticVcsRevisionNumber(revInfoCommand.getInternalRevInfo(), file.getPath());
        } catch (PlasticConnectionException e) {
            // A connection failure is reported to the project's VCS instance, and any other
            // failure is logged as a warning; both return null.
            PlasticVcs.getInstance(mProject).onConnectionError(e);
            return null;
        } catch (Exception ex) {
            LOG.warn(ex);
            return null;
        }
    }

    private void showNotImplemented() {
        // invokeLater posts the dialog to the UI thread, so the calling method returns null before
        // the dialog appears.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                Messages.showMessageDialog(
                    mProject,
                    Localization.bind("exception.text.not.implemented"),
                    Localization.bind("compare.latest"),
                    null);
            }
        });
    }
}
