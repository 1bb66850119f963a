/*
 * Builds the IDE change list while offline, with no cm server calls. Changes from the pending
 * operations in the operation log are collected first, keyed by virtual file. The dirty scope is
 * then walked with a visitor that adds changes the change list manager already knows, plus files
 * that are unversioned or were recently created. The result goes to the ChangelistBuilder. The
 * class is also a VFS listener: between startListener and stopListener, fileCreated records new
 * files, and the visitor removes each one once it has been reported.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerGate;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.ChangelistBuilder;
import com.intellij.openapi.vcs.changes.ChangesUtil;
import com.intellij.openapi.vcs.changes.VcsDirtyScope;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.operations.VcsOperation;
import com.zenbevio.versioncontrol.intellij.operations.VcsOperationLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticOfflineChangeProvider implements VirtualFileListener, ChangeProvider
{
    private final Project mProject;

    /**
     * Writes into the map it is given, which getChanges shares across every root it visits, so
     * results from all roots collect in one place.
     */
    private class DirtyFileVisitor extends VirtualFileVisitor
    {
        private final Map<VirtualFile, PlasticOfflineChange> mChanges;

        DirtyFileVisitor(final Map<VirtualFile, PlasticOfflineChange> changes)
        {
            mChanges = changes;
        }

        @Override
        public boolean visitFile(@NotNull VirtualFile file)
        {
            // Files already in the map are skipped, so a file reached from several dirty roots is
            // handled once. Directories are still entered, so their children are reported.
            if (mChanges.get(file) != null && !file.isDirectory())
            {
                // already processed/in list
                return false;
            }

            if (file.isDirectory())
            {
                // Visit the children
                return true;
            }

            // A change the IDE already tracks for this file is kept as it is.
            Change change = ChangeListManager
                    .getInstance(mProject).getChange(file);

            if (change != null)
            {
                mChanges.put(file, new PlasticOfflineChange(file, change));
                // No need to visit the children
                return false;
            }

            // Both checks run before they are combined, so isRecentlyCreated removes the file from
            // the created list even when it was already unversioned.
            boolean wasPrivate = wasPrivate(file);
            boolean isRecentlyCreated = isRecentlyCreated(file);

            if (wasPrivate || isRecentlyCreated)
            {
                mChanges.put(file, new PlasticOfflineChange(file));
            }

            // No need to visit the children
            return false;
        }
    }

    PlasticOfflineChangeProvider(Project project)
    {
        mProject = project;
    }

    /**
     * The order matters: operation-log changes go into the map first, so the visitor skips those
     * files. Then recursively dirty directories are walked, then dirty files, then any directories
     * among the collected changes, and finally the result is applied.
     */
    public void getChanges(@NotNull final VcsDirtyScope dirtyScope,
                           @NotNull final ChangelistBuilder builder,
                           @NotNull final ProgressIndicator progress,
                           @NotNull final ChangeListManagerGate addGate)
    {
        // A disposed project yields an empty result.
        if (mProject.isDisposed())
            return;

        VcsOperationLog opLog = VcsOperationLog.getInstance(mProject);

        Map<VirtualFile, PlasticOfflineChange> changes =
                groupChangesByVirtualFile(opLog.getPendingOperations());

        DirtyFileVisitor visitor = new DirtyFileVisitor(changes);

        for (FilePath path : dirtyScope.getRecursivelyDirtyDirectories())
            processDirtyFile(path.getVirtualFile(), visitor);

        for (FilePath path : dirtyScope.getDirtyFiles())
            processDirtyFile(path.getVirtualFile(), visitor);

        // Also visit the directories found among the collected changes.
        List<PlasticOfflineChange> changeList =
                new ArrayList<>(changes.values());

        for (PlasticOfflineChange change : changeList)
        {
            VirtualFile changedItem = change.getVirtualFile();

            // A change of an item no longer on disk has no virtual file.
            if (changedItem != null && changedItem.isDirectory())
                processDirtyFile(changedItem, visitor);
        }

        applyChanges(changes, dirtyScope, builder);
    }

    public boolean isModifiedDocumentTrackingRequired()
    {
        // No need for file handlers to create modified document listeners...
        return false;
    }

    public void doCleanup(List<VirtualFile> files)
    {
        // Nothing to do...
    }

    public void propertyChanged(@NotNull VirtualFilePropertyEvent virtualFilePropertyEvent)
    {
    }

    public void contentsChanged(@NotNull VirtualFileEvent virtualFileEvent)
    {
    }

    @Override
    public void fileCreated(VirtualFileEvent event) {
        // Every created file is recorded, whatever its project; an entry is removed only when the
        // visitor reaches that file.
        mRecentlyCreatedFiles.add(event.getFile());
    }

    public void fileDeleted(@NotNull VirtualFileEvent virtualFileEvent)
    {
    }

    public void fileMoved(@NotNull VirtualFileMoveEvent virtualFileMoveEvent)
    {
    }

    public void fileCopied(@NotNull VirtualFileCopyEvent virtualFileCopyEvent)
    {
    }

    public void beforePropertyChange(@NotNull VirtualFilePropertyEvent virtualFilePropertyEvent)
    {
    }

    public void beforeContentsChange(@NotNull VirtualFileEvent virtualFileEvent)
    {
    }

    public void beforeFileDeletion(@NotNull VirtualFileEvent virtualFileEvent)
    {
    }

    public void beforeFileMovement(@NotNull VirtualFileMoveEvent virtualFileMoveEvent)
    {
    }

    /**
     * Without this registration fileCreated is never called, and only unversioned files are picked
     * up as new.
     */
    void startListener()
    {
        VirtualFileManager.getInstance().addVirtualFileListener(this);
    }

    void stopListener()
    {
        VirtualFileManager.getInstance().removeVirtualFileListener(this);
    }

    private void processDirtyFile(@Nullable VirtualFile file,
                                  @NotNull DirtyFileVisitor visitor)
    {
        // A dirty path that has no virtual file, for example one already deleted, is skipped.
        if (file == null)
            return;

        VfsUtilCore.visitChildrenRecursively(file, visitor);
    }

    private boolean wasPrivate(VirtualFile file)
    {
        // A file counts as private when the change list manager lists it as unversioned.
        return ChangeListManager.getInstance(mProject).isUnversioned(file);
    }

    // Filled on the UI thread by fileCreated and read by getChanges on a background thread.
    private List<VirtualFile> mRecentlyCreatedFiles = Collections.synchronizedList(new ArrayList<VirtualFile>());

    /**
     * Each entry is consumed, so a later refresh does not report the same file as new again.
     */
    private boolean isRecentlyCreated(VirtualFile file) {

        if (mRecentlyCreatedFiles.contains(file)) {
            // We consume the recently created list
            mRecentlyCreatedFiles.remove(file);
            return true;
        }

        return false;
    }

    /**
     * Operations are taken in list order and put replaces the entry, so when two operations touch
     * one file the later one wins; operations that return null are skipped.
     */
    private Map<VirtualFile, PlasticOfflineChange> groupChangesByVirtualFile(
            @NotNull List<VcsOperation> operations)
    {
        Map<VirtualFile, PlasticOfflineChange> changes =
                new HashMap<>();

        for (VcsOperation op : operations)
        {
            List<PlasticOfflineChange> operationChanges =
                    op.getChanges(mProject);

            if (operationChanges == null)
                continue;

            for (PlasticOfflineChange offLineChange : operationChanges)
                changes.put(offLineChange.getVirtualFile(), offLineChange);
        }

        return changes;
    }

    /**
     * Invalid items are skipped. An item without a Change is reported as unversioned with no scope
     * check; an item with a Change is reported only when its before or after path lies in the
     * dirty scope, under PlasticVcs's key.
     */
    private void applyChanges(@NotNull final Map<VirtualFile, PlasticOfflineChange> changes,
                              final VcsDirtyScope dirtyScope,
                              final ChangelistBuilder builder)
    {
        for (PlasticOfflineChange offLineChange : changes.values())
        {
            if (!offLineChange.isValid())
                continue;

            Change change = offLineChange.getChange();

            if (change == null)
            {
                builder.processUnversionedFile(
                        VcsUtil.getFilePath(offLineChange.getVirtualFile()));
            }
            else
            {
                if (isInScope(
                        dirtyScope,
                        ChangesUtil.getBeforePath(change),
                        ChangesUtil.getAfterPath(change)))
                {
                    builder.processChange(
                            change, PlasticVcs.getInstance(mProject).getKeyInstanceMethod());
                }
            }
        }
    }

    /**
     * Either side is enough, so a move reported into or out of the scope is still included.
     */
    private static boolean isInScope(VcsDirtyScope dirtyScope, FilePath beforePath, FilePath afterPath)
    {
        return (beforePath != null && dirtyScope.belongsTo(beforePath))
                || (afterPath != null && dirtyScope.belongsTo(afterPath));
    }
}
