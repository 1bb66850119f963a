/*
 * Handles the IDE's request to make read-only files editable. editFiles first sorts the files with
 * getFilesToCheckout, which reads each file's FStat. Files that cannot or need not be checked out
 * are made writable on the spot, and the rest go to runCheckout. runCheckout runs one
 * CheckoutOperation for them under a modal progress dialog and throws its first error. It then
 * marks the files dirty so the change list picks them up.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckoutOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticSettings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PlasticEditFileProvider implements EditFileProvider
{
    PlasticEditFileProvider(Project project)
    {
        mProject = project;
    }

    public void editFiles(VirtualFile[] files) throws VcsException
    {
        // Only files that can be checked out are returned; the others were made writable.
        final VirtualFile[] filesToCheckout = getFilesToCheckout(files);

        // An empty array means every file was already handled by making it writable, so no
        // checkout dialog is shown.
        if (filesToCheckout.length == 0)
        {
            return;
        }
        runCheckout(filesToCheckout);
    }

    public String getRequestText()
    {
        return Localization.bind("open.files.for.edit");
    }

    private void runCheckout(final VirtualFile[] vFiles) throws VcsException
    {
        final CheckoutOperation co = new CheckoutOperation(vFiles);
        // The operation runs synchronously, so errors are checked only after it finishes; the
        // false argument makes the progress dialog non-cancellable.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable()
            {
                public void run()
                {
                    PlasticProgressIndicator.setText(Localization.bind("collecting.items.edit"));
                    co.executeOrLog(mProject, false, false);
                }
            },
            Localization.bind("checkout.operation.title"),
            false, mProject);

        // Only the first error is thrown, and when any error occurs no file is marked dirty or
        // made writable below.
        if (co.hasErrors())
        {
            throw co.getAllErrors().get(0);
        }

        // The setting is read once before the loop. When it reports not enabled, each file is also
        // made writable and flagged through PlasticFile.setDirty.
        boolean isEnabled = PlasticSettings.getSettings(mProject).isEnabled();
        for (VirtualFile vFile : vFiles)
        {
            VcsDirtyScopeManager.getInstance(mProject).fileDirty(vFile);
            if (!isEnabled)
            {
                PlasticVcs.removeReadOnlyAttribute(vFile);
                PlasticFile.setDirty(mProject, vFile);
            }
        }
    }

    @NotNull
    private VirtualFile[] getFilesToCheckout(VirtualFile[] vFiles) throws VcsException
    {
        List<VirtualFile> result = new ArrayList<VirtualFile>();

        try
        {
            // The FStat cache is enabled for the common base path of all files so each status
            // lookup in the loop can use it. The finally block turns it off even when a lookup
            // throws.
            FStat.enabledCache(mProject, ActionUtils.getBasePath(vFiles));
            for(VirtualFile vFile : vFiles)
            {
                FStat fStat = PlasticFile.create(vFile).getFstat(mProject);
                // For these statuses, or when checkout is not allowed, the file is made writable
                // here and is not checked out.
                if (fStat.getStatus() == FStat.STATUS_PRIVATE || fStat.getStatus() == FStat.STATUS_UNKNOWN
                        || fStat.getStatus() == FStat.STATUS_IGNORED || !fStat.allowCheckout())
                {
                    PlasticVcs.removeReadOnlyAttribute(vFile);
                    continue;
                }

                result.add(vFile);
            }

            return result.toArray(new VirtualFile[0]);
        }
        finally
        {
            FStat.disabledCache();
        }
    }

    private final Project mProject;
}
