/*
 * Gives IntelliJ's diff views the current revision of a file and the content of a given revision.
 * getCurrentRevision first asks ChangeListManager whether the file has a pending change. If it
 * does, that change's base revision is used; otherwise a GetInternalRevisionInfoCommand is run
 * against Plastic. createFileContent wraps only PlasticVcsRevisionNumber values into a
 * PlasticContentRevision. The latest-revision queries are not supported: they queue a message
 * dialog and return null.
 */
package com.zenbevio.versioncontrol.intellij.application;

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
import com.zenbevio.versioncontrol.intellij.application.changes.PlasticContentRevision;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;

import java.io.File;

public class PlasticDiffProvider implements DiffProvider
{
    private static final Logger LOG = Logger.getInstance(PlasticDiffProvider.class);

    PlasticDiffProvider(Project project)
    {
        mProject = project;
    }

    /**
     * For a modified file, the revision before the change is the one the working copy derives
     * from. An added file has no before revision and gives null.
     */
    public VcsRevisionNumber getCurrentRevision(VirtualFile file)
    {
        Change change = ChangeListManager.getInstance(mProject).getChange(file);
        return change == null
                ? getRevisionNumberFromFile(file)
                : getRevisionNumberFromChange(change);
    }

    public VcsRevisionNumber getLatestCommittedRevision(VirtualFile vcsRoot)
    {
        showNotImplemented();
        return null;
    }

    public ItemLatestState getLastRevision(FilePath filePath)
    {
        showNotImplemented();
        return null;
    }

    public ItemLatestState getLastRevision(VirtualFile virtualFile)
    {
        showNotImplemented();
        return null;
    }

    public ContentRevision createFileContent(VcsRevisionNumber revisionNumber, VirtualFile selectedFile)
    {
        // A revision number of any other type yields null, so the caller gets no content.
        if (revisionNumber instanceof PlasticVcsRevisionNumber)
        {
            PlasticVcsRevisionNumber revNumber = (PlasticVcsRevisionNumber) revisionNumber;
            // The path is rebuilt from the VirtualFile's path through java.io.File to obtain a
            // FilePath for the same location.
            FilePath filePath = VcsUtil.getFilePath(new File(selectedFile.getPath()));

            return new PlasticContentRevision(mProject, filePath, revNumber);
        }
        return null;
    }

    private VcsRevisionNumber getRevisionNumberFromChange(Change change)
    {
        ContentRevision beforeRevision = change.getBeforeRevision();
        if (beforeRevision != null)
        {
            return beforeRevision.getRevisionNumber();
        }
        return null;
    }

    private VcsRevisionNumber getRevisionNumberFromFile(VirtualFile file)
    {
        try
        {
            GetInternalRevisionInfoCommand revInfoCommand = new GetInternalRevisionInfoCommand(file.getPath());
            revInfoCommand.execute();
            // The revision number keeps the file path alongside the internal revision info the
            // command returned.
            return new PlasticVcsRevisionNumber(revInfoCommand.getInternalRevInfo(), file.getPath());
        }
        catch (PlasticConnectionException e)
        {
            // Connection errors are passed to PlasticVcs. Any other failure is logged and means
            // there is no revision.
            PlasticVcs.getInstance(mProject).onConnectionError(e);
            return null;
        }
        catch (Exception ex)
        {
            LOG.warn(ex);
            return null;
        }
    }

    private void showNotImplemented()
    {
        // invokeLater queues the dialog on the UI thread. The stub methods can therefore be called
        // from any thread and return null at once, without waiting for the user.
        ApplicationManager.getApplication().invokeLater(new Runnable()
        {
            public void run()
            {
                Messages.showMessageDialog(
                        mProject,
                        Localization.bind("exception.text.not.implemented"),
                        Localization.bind("compare.latest"),
                        null);
            }
        });
    }

    private final Project mProject;
}
