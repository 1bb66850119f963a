/*
 * Makes read-only files editable when the IDE asks. getFilesToCheckout checks each file's FStat
 * status: files that are private, unknown or ignored, and files whose checkout is not allowed,
 * only get their read-only flag cleared. The rest are checked out together under a modal progress
 * dialog. After that, the first checkout error is thrown; if there is none, every file is marked
 * dirty, and when the project setting is off, each file is also made writable and recorded as
 * dirty.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckoutOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PlasticEditFileProvider implements EditFileProvider {
    private final Project mProject;

    PlasticEditFileProvider(Project project) {
        mProject = project;
    }

    @Override
    public void editFiles(VirtualFile[] files) throws VcsException {
        VirtualFile[] filesToCheckout = getFilesToCheckout(files);
        // Returns early when every file was filtered out, so no progress dialog opens.
        if (filesToCheckout.length == 0) {
            return;
        }

        runCheckout(filesToCheckout);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) String getRequestText() {
        return Localization.bind("open.files.for.edit");
    }

    private void runCheckout(VirtualFile[] vFiles) throws VcsException {
        CheckoutOperation co = new CheckoutOperation(vFiles);

        // The call blocks until the operation finishes, and the false argument makes the progress
        // dialog non-cancellable.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
            new Runnable() {
                @Override
                public void run() {
                    PlasticProgressIndicator.setText(
                        Localization.bind("collecting.items.edit"));

                    co.executeOrLog(mProject, false, false);
                }
            },
            Localization.bind("checkout.operation.title"),
            false,
            mProject);

        // Only the first error is thrown; the caller sees that one alone.
        if (co.hasErrors()) {
            throw co.getAllErrors().get(0);
        }

        // The setting is read once, before the loop, and applies to every file.
        boolean isEnabled = PlasticSettings.getSettings(mProject).isEnabled();
        for (VirtualFile vFile : vFiles) {
            // Marking each file dirty makes the IDE recompute its status after checkout.
            VcsDirtyScopeManager.getInstance(mProject).fileDirty(vFile);

            if (!isEnabled) {
                PlasticVcs.removeReadOnlyAttribute(vFile);
                PlasticFile.setDirty(mProject, vFile);
            }
        }
    }

    @NotNull
    private VirtualFile[] getFilesToCheckout(VirtualFile[] vFiles) throws VcsException {
        List<VirtualFile> result = new ArrayList<>();

        try {
            // The FStat cache is enabled for the files' base path before any status lookup, and
            // the finally block disables it even if a lookup throws.
            FStat.enabledCache(mProject, ActionUtils.getBasePath(vFiles));

            for (VirtualFile vFile : vFiles) {
                FStat fStat = PlasticFile.create(vFile).getFstat(mProject);
                // For these statuses, or when checkout is not allowed, the read-only flag is
                // cleared and the file is not checked out.
                if (fStat.getStatus() == FStat.STATUS_PRIVATE
                        || fStat.getStatus() == FStat.STATUS_UNKNOWN
                        || fStat.getStatus() == FStat.STATUS_IGNORED
                        || !fStat.allowCheckout()) {
                    PlasticVcs.removeReadOnlyAttribute(vFile);
                    continue;
                }
                result.add(vFile);
            }

            // May be empty if every file was filtered out, which editFiles treats as nothing to
            // do.
            return result.toArray(new VirtualFile[0]);
        } finally {
            FStat.disabledCache();
        }
    }
}
