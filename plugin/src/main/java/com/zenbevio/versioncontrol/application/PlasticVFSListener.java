/*
 * Keeps the Plastic workspace in step with file operations made in the IDE or detected by a
 * file-system refresh. Moves and renames go to a move handler before the VFS applies them, while
 * the old path can still be resolved. After the change, creations and deletions from refresh are
 * handled at once, while other creations and deletions wait in two lock-guarded lists until
 * processPendingEvents drains them. Writable-flag and content changes clear cached file data. Adds
 * and deletes run on a pooled thread that filters files by their status and, for refresh events,
 * sends detected moves to the move handler.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commontypes.change.MovedChangeInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsIgnoreManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.handlers.AddHandler;
import com.zenbevio.versioncontrol.application.handlers.DeleteHandler;
import com.zenbevio.versioncontrol.application.handlers.MoveRenameHandler;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticVFSListener implements AsyncFileListener {
    private static final Logger LOG = Logger.getInstance(PlasticVFSListener.class);

    private final Project project;
    /**
     * Guards both pending lists: the read lock for isAnythingToProcess, the write lock for adding
     * and draining.
     */
    private final ReentrantReadWriteLock pendingEventsLock;
    /**
     * Create and delete events that did not come from a refresh, kept until processPendingEvents
     * runs.
     */
    private final List<VFileCreateEvent> createEvents;
    private final List<VFileDeleteEvent> deleteEvents;

    public PlasticVFSListener(Project project) {
        this.project = project;
        pendingEventsLock = new ReentrantReadWriteLock();
        createEvents = new ArrayList<>();
        deleteEvents = new ArrayList<>();
    }

    @Override
    public @Nullable ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {

        // The applier captures the whole batch, so before and after see the same event list.
        return new ChangeApplier() {
            @Override
            public void beforeVfsChange() {
                before(events);
            }

            @Override
            public void afterVfsChange() {
                after(events);
            }
        };
    }

    public void before(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            if (!isValidFile(file)) continue;

            if (event instanceof VFileMoveEvent moveEvent) {
                // Handled here and not in after because performMoveRename looks up the old path,
                // which only resolves while the file is still at its old location.
                performMoveRename(moveEvent.getOldPath(), moveEvent.getNewPath());
                continue;
            }

            if (event instanceof VFilePropertyChangeEvent propEvent) {
                // Only a name change counts as a rename; other property changes are left to after.
                if (propEvent.getPropertyName().equals(VirtualFile.PROP_NAME)) {
                    performMoveRename(propEvent.getOldPath(), propEvent.getNewPath());
                }
            }
        }
    }

    public void after(@NotNull List<? extends VFileEvent> events) {
        List<VFileCreateEvent> createEventsFromRefresh = new ArrayList<>();
        List<VFileDeleteEvent> deleteEventsFromRefresh = new ArrayList<>();

        for (VFileEvent event : events) {
            if (event instanceof VFileCreateEvent createEvent) {
                // Refresh events are collected and handled together at the end of this method; all
                // others go to the pending lists under the write lock.
                if (createEvent.isFromRefresh()) {
                    createEventsFromRefresh.add(createEvent);
                    continue;
                }

                ConcurrencyUtil.withLock(pendingEventsLock.writeLock(),
                        () -> createEvents.add(createEvent));
                continue;
            }

            if (event instanceof VFileDeleteEvent deleteEvent) {
                if (deleteEvent.isFromRefresh()) {
                    deleteEventsFromRefresh.add(deleteEvent);
                    continue;
                }

                ConcurrencyUtil.withLock(pendingEventsLock.writeLock(),
                        () -> deleteEvents.add(deleteEvent));
                continue;
            }

            if (event instanceof VFilePropertyChangeEvent propEvent) {
                // Only a writable-flag change seen by refresh is acted on; its old value is a
                // Boolean telling whether the file was writable before.
                if (propEvent.getPropertyName().equals(VirtualFile.PROP_WRITABLE)
                        && propEvent.isFromRefresh()) {
                    refreshUserData(propEvent.getFile(), (boolean) propEvent.getOldValue());
                }

                continue;
            }

            if (event instanceof VFileContentChangeEvent changedEvent) {
                // When the event is from refresh, that means external content changes.
                // On the other hand, if not from refresh, it's caused by internal code changes.
                refreshUserData(changedEvent.getFile(), !changedEvent.isFromRefresh());
            }
        }

        // Both refresh batches are passed with fromRefresh set, which makes checkFilesMovement
        // look for moves among them.
        handleCreateEvents(createEventsFromRefresh, true);
        handleDeleteEvents(deleteEventsFromRefresh, true);
    }

    public boolean isAnythingToProcess() {
        // True when either pending list holds an event.
        return ConcurrencyUtil.withLock(pendingEventsLock.readLock(),
                () -> !createEvents.isEmpty() || !deleteEvents.isEmpty());
    }

    public void processPendingEvents() {
        ConcurrencyUtil.withLock(pendingEventsLock.writeLock(), () -> {
            // The handlers filter the events into new lists before handing work to a pooled
            // thread, so clearing the pending lists right after does not affect that work.
            handleCreateEvents(createEvents, false);
            createEvents.clear();

            handleDeleteEvents(deleteEvents, false);
            deleteEvents.clear();
        });
    }

    private void handleCreateEvents(List<VFileCreateEvent> events, boolean fromRefresh) {
        if (events.isEmpty()) return;

        List<VirtualFile> files = events.stream()
                .map(VFileCreateEvent::getFile)
                .filter(this::isValidFile)
                .toList();

        if (!files.isEmpty()) {
            performAdding(files, fromRefresh);
        }
    }

    private void handleDeleteEvents(List<VFileDeleteEvent> events, boolean fromRefresh) {
        if (events.isEmpty()) return;

        List<VirtualFile> files = events.stream()
                .map(VFileDeleteEvent::getFile)
                .filter(this::isValidFile)
                .toList();

        if (!files.isEmpty()) {
            performDeletion(files, fromRefresh);
        }
    }

    private void performAdding(List<VirtualFile> files, boolean fromRefresh) {
        if (files.isEmpty()) return;

        // Adding never executes a move: a created file that the workspace reports as moved is
        // skipped, because performDeletion sets shouldMove and carries out the move.
        checkFilesMovement(files,
                fromRefresh,
                /* shouldMove */ false,
                pFile -> {
                    // A file is added only when its status could be read and allows adding; a
                    // failed status read gives null and skips the file.
                    FStat status = getFileStatus(pFile);
                    return status != null && status.allowAdd();
                },
                vFiles -> executeAdd(vFiles, fromRefresh));
    }

    private void performDeletion(List<VirtualFile> files, boolean fromRefresh) {
        if (files.isEmpty()) return;

        checkFilesMovement(files,
                fromRefresh,
                /* shouldMove */ true,
                pFile -> {
                    FStat status = getFileStatus(pFile);
                    // Only files under version control that are not ignored are deleted in the
                    // workspace.
                    return status != null && status.isControlled() && !status.isIgnored();
                },
                vFiles -> executeDelete(vFiles, fromRefresh));
    }

    private void performMoveRename(String movedOldFilePath, String movedNewFilePath) {
        VirtualFile vOldFile = VcsUtil.getVirtualFile(movedOldFilePath);
        if (vOldFile == null) return;
        PlasticFile pFile = PlasticFile.create(vOldFile);
        FStat status = getFileStatus(pFile);
        // Uncontrolled files, and files whose status cannot be read, are moved by the IDE alone
        // with nothing sent to the workspace.
        if (status == null || !status.isControlled()) return;

        // When the VCS is enabled any path is moved as a block; otherwise directories are refused
        // and only files are moved.
        if (PlasticVcs.getInstance(project).isEnabled()) {
            executeBlockMove(movedOldFilePath, movedNewFilePath);
        } else {
            executeSingleMoveOperations(movedOldFilePath, movedNewFilePath);
        }
    }

    // A file that was not writable before an external change has its cached
    // Plastic data (PlasticFile.KEY) cleared so that its status is read again.
    private void refreshUserData(VirtualFile file, boolean wasWritable) {
        // Example: a content change from refresh arrives with wasWritable false, so the cache is
        // cleared; the same change made by IDE code arrives with true and keeps the cache.
        if (wasWritable) return;
        if (!isValidFile(file)) return;
        file.putUserData(PlasticFile.KEY, null);
    }

    private void executeAdd(List<VirtualFile> vFiles, boolean fromRefresh) {
        AddHandler handler = new AddHandler(project);
        // processFiles has to run before execute, which carries out the work collected for these
        // files.
        handler.processFiles(vFiles, fromRefresh);
        handler.execute();
    }

    private void executeDelete(List<VirtualFile> vFiles, boolean fromRefresh) {
        DeleteHandler handler = new DeleteHandler(project);
        handler.processFiles(vFiles, fromRefresh);
        handler.execute();
    }

    private void executeBlockMove(String movedOldFilePath, String movedNewFilePath) {
        File oldFile = new File(movedOldFilePath);
        File newFile = new File(movedNewFilePath);
        MoveRenameHandler handler = new MoveRenameHandler(project);
        // The new location is split into its parent directory and file name for the handler.
        handler.onFileRenamedOrMoved(oldFile,
                newFile.getParent(),
                newFile.getName());
        handler.execute();
    }

    private void executeSingleMoveOperations(String movedOldFilePath, String movedNewFilePath) {
        // This runs from before, so the old path still exists on disk and the directory check is
        // meaningful.
        if (Files.isDirectory(Paths.get(movedOldFilePath))) {
            AbstractVcsHelper.getInstance(project).showError(
                    new VcsException("Rename or move directories is not supported in offline mode. Please, undo this change and try it again when connect to the Unity Version Control server"), Localization.bind("dialog.title.plastic"));
            return;
        }

        executeBlockMove(movedOldFilePath, movedNewFilePath);
    }

    private boolean isValidFile(VirtualFile vFile) {
        // A file is valid only if it is local, mapped to some VCS, outside the workspace metadata
        // folder and not potentially ignored.
        if (vFile == null || !vFile.isInLocalFileSystem()) {
            return false;
        }

        if (ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile) == null) {
            return false;
        }

        if (PlasticManager.getInstance(project).isUnderWorkspacePlasticFolder(vFile)) {
            return false;
        }

        return !VcsIgnoreManager.getInstance(project).isPotentiallyIgnoredFile(vFile);
    }

    private FStat getFileStatus(PlasticFile pFile) {
        try {
            return pFile.getFstat(project);
        } catch (Exception e) {
            // Failures are logged and mapped to null, which every caller treats as a reason to
            // skip the file.
            LOG.error(e.getMessage());
            return null;
        }
    }

    private void checkFilesMovement(List<VirtualFile> files,
                                    boolean isFromRefresh,
                                    boolean shouldMove,
                                    Function<PlasticFile, Boolean> canBeRunCallback,
                                    Consumer<List<VirtualFile>> onNotMovedCallback) {
        // Status reads and move lookups run on a pooled thread, so both callbacks also run there
        // and this method returns before any of them finish.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            List<VirtualFile> filesToProcess = new ArrayList<>();

            for (VirtualFile vFile : files) {
                PlasticFile pFile = PlasticFile.create(vFile);

                if (!canBeRunCallback.apply(pFile)) continue;

                try {
                    // Operations from delete or add events from sources other than refresh should be processed
                    if (!isFromRefresh) {
                        filesToProcess.add(vFile);
                        continue;
                    }

                    // Files from refresh that are not part of a move are processed as usual.
                    // A detected move is executed only when shouldMove is set; otherwise the file is skipped.
                    Optional<MovedChangeInfo> change = pFile.getMovedChangeInfo(project);
                    if (change.isEmpty()) {
                        filesToProcess.add(vFile);
                        continue;
                    }

                    if (shouldMove) {
                        // The move uses the source and destination reported by the workspace, not
                        // the path carried by the event.
                        executeBlockMove(change.get().getSrcPath(), change.get().getDstPath());
                    }
                } catch (VcsException e) {
                    // A failed move lookup or move is logged and skips only this file; the rest of
                    // the batch continues.
                    LOG.error(e.getMessage());
                }
            }

            // The callback receives a single batch with every file that passed, and is not called
            // at all when none did.
            if (!filesToProcess.isEmpty()) {
                onNotMovedCallback.accept(filesToProcess);
            }
        });
    }
}
