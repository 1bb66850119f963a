package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;
import com.zenbevio.versioncontrol.application.changes.PlasticCachingContentRevision;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * prepareOffline caches each file's content before the checkout, so getChanges can later diff the
 * edited file against that cached copy.
 */
public class CheckoutOperation extends VcsOperation {
    private static final Logger LOG = Logger.getInstance(CheckoutOperation.class);

    /**
     * Creates a new checkout operation that doesn't have any targets set, yet.
     */
    public CheckoutOperation() {
        super("checkout.operation.title", "checkout.operation.message");
    }

    /**
     * Creates a new checkout operation and sets the supplied array of files as targets.
     * @param resources Files to checkout.
     */
    public CheckoutOperation(VirtualFile[] resources) {
        this(getFiles(resources));
    }

    /**
     * Creates a new checkout operation and sets the supplied array of files as targets.
     * @param resources Files to checkout.
     */
    public CheckoutOperation(File[] resources) {
        this();
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    /**
     * Creates the PlasticCommand that acutally runs for this operation.
     * @return The PlasticCommand that is to run for this operation
     */
    @Override
    protected PlasticCommand createCommand() {
        PlasticCommand cmd = new PlasticCommand(PlasticCommand.CHECKOUT, getAffectedFiles(), null);
        // NOTE: A workspace can only be modified by one thread at any time.
        cmd.setBlockExecution(true);
        return cmd;
    }

    /**
     * Gets the whole changes for an operation.
     * @param project
     * @return
     */
    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        List<PlasticOfflineChange> changes = new ArrayList<>();
        for (File f: getAffectedFiles()) {
            String path = f.getPath();
            FilePath filePath = getFilePath(f);
            // Both path arguments are the same file, so the before revision refers to the content
            // cached for this exact path.
            ContentRevision beforeRevision = PlasticCachingContentRevision.createRevision(project, path, false, path);
            try {
                // Content is requested up front. A VcsException is ignored, so the change is still
                // listed when no cached content can be read.
                beforeRevision.getContent();
            }
            catch (VcsException ex) {
            }
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            VirtualFile vFile = filePath.getVirtualFile();
            if (vFile != null)
                changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(beforeRevision, afterRevision)));
        }
        return changes;
    }

    /**
     * Prepares offline acquisition of changes by putting a copy of the local file in a temporary store.
     */
    @Override
    public void prepareOffline() {
        // Directories are skipped. The first failure logs and returns, so read-only attributes are
        // then left on every file.
        for (File f : getAffectedFiles()) {
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(f);
            if (vFile != null) {
                try {
                    if (!vFile.isDirectory()) {
                        PlasticCachingContentRevision.saveCurrentContent(vFile);
                    }
                } catch (Exception e) {
                    LOG.error(e);
                    return;
                }
            }
        }
        // If run successfully, remove read-only attributes on the UI thread
        removeReadOnlyAttributes(getAffectedFiles());
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // A pending undo makes this checkout invalid offline, and null is returned without asking
        // the base class.
        if (oldOp instanceof UndoChangesOperation) {
            setValidOffline(false);
            return null;
        }

        return super.checkMerge(oldOp);
    }

    /**
     * Runs later on the UI thread inside a write action, as VFS changes require. An IOException
     * stops the loop, leaving the remaining files read-only.
     */
    private void removeReadOnlyAttributes(File[] files) {
        ApplicationManager.getApplication().invokeLater(() -> ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                for (File f : files) {
                    VirtualFile vFile = VcsUtil.getVirtualFile(f);
                    if (vFile != null)
                        ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
                }
            } catch (IOException e) {
                // No biggie
            }
        }));
    }
}
