/*
 * Turns IDE file-system events into version-control operations for one project. The IDE passes a
 * batch of events to prepareChange. The returned applier runs before() while files still sit at
 * their old paths, which is where moves and renames are handled, and runs after() once the change
 * is applied, for creations, deletions and cache clearing. Every event must first pass
 * isValidFile. Adds and deletes are checked and run on a pooled thread through checkFileMovement,
 * while moves run on the calling thread. Each operation takes a different path depending on
 * whether PlasticVcs is enabled.
 */
package com.zenbevio.versioncontrol.intellij.application;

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
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.AddOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticVFSListener implements AsyncFileListener {

    private static final Logger LOG = Logger.getInstance(PlasticVFSListener.class);

    private final Project project;

    public PlasticVFSListener(Project project) {
        this.project = project;
    }

    @Override
    public @Nullable ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {
        return new AsyncFileListener.ChangeApplier() {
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

    /**
     * performMoveRename looks up the file and its status at the old path, and only at this point
     * does that path still hold the file.
     */
    public void before(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();

            if (!isValidFile(file))
                continue;

            if (event instanceof VFileMoveEvent) {
                VFileMoveEvent moveEvent = (VFileMoveEvent) event;

                performMoveRename(moveEvent.getOldPath(), moveEvent.getNewPath());
            }
            else if (event instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent) event).getPropertyName().equals(VirtualFile.PROP_NAME)) {
                // rename
                VFilePropertyChangeEvent renameEvent = (VFilePropertyChangeEvent) event;
                // A name change renames the file in place, so the old and new paths differ only in
                // their last element.
                performMoveRename(renameEvent.getOldPath(), renameEvent.getNewPath());
            }
        }
    }

    public void after(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();

            if (!isValidFile(file))
                continue;

            if (event instanceof VFileCreateEvent) {
                performAdding(file, event.isFromRefresh());
            } else if (event instanceof VFileDeleteEvent) {
                performDeletion(file, event.isFromRefresh());
            } else if (event instanceof VFilePropertyChangeEvent) {
                VFilePropertyChangeEvent propertyChangeEvent = (VFilePropertyChangeEvent) event;

                // Only writability changes found by a refresh count. The old value is the writable
                // flag before the change, so a file that was read-only (false) has its cached data
                // cleared.
                if (propertyChangeEvent.getPropertyName().equals(VirtualFile.PROP_WRITABLE) && propertyChangeEvent.isFromRefresh()) {
                    refreshUserData(file, (Boolean) propertyChangeEvent.getOldValue());
                }
            } else if (event instanceof VFileContentChangeEvent) {
                VFileContentChangeEvent changedEvent = (VFileContentChangeEvent) event;

                // Passing !isFromRefresh as wasWritable means an edit made inside the IDE
                // (isFromRefresh false, so true) keeps the cache. Content changed on disk and
                // picked up by a refresh (true, so false) clears it.
                refreshUserData(file, !changedEvent.isFromRefresh());
            }
        }
    }

    private void performAdding(VirtualFile vFile, boolean isFromRefresh) {
        PlasticFile pFile = PlasticFile.create(vFile);

        // shouldMove is false here, so a created file that turns out to be the destination of a
        // recorded move is left alone instead of being added.
        checkFileMovement(pFile, isFromRefresh, false, () -> {
            FStat status = getFileStatus(pFile);
            return status != null && status.allowAdd();
        }, () -> executeAdd(vFile));
    }

    private void performDeletion(VirtualFile vFile, boolean isFromRefresh) {
        PlasticFile pFile = PlasticFile.create(vFile);

        // shouldMove is true here, so a refresh-detected deletion that belongs to a recorded move
        // is replayed as a move from source to destination instead of a delete.
        checkFileMovement(pFile, isFromRefresh, true, () -> {
            FStat status = getFileStatus(pFile);

            return status != null && status.isControlled() && !status.isIgnored();
        }, () -> {
            if (PlasticVcs.getInstance(project).isEnabled())
                executeBlockDelete(vFile.getPath());
            else
                executeSingleDeleteOperations(vFile);
        });
    }

    private void performMoveRename(String movedOldFilePath, String movedNewFilePath) {
        // When the old path does not resolve to a VirtualFile, the event is skipped.
        VirtualFile vOldFile = VcsUtil.getVirtualFile(movedOldFilePath);

        if (vOldFile == null)
            return;

        PlasticFile pFile = PlasticFile.create(vOldFile);
        FStat status = getFileStatus(pFile);

        if (status == null || !status.isControlled())
            return;

        // This runs synchronously on the thread that called before(), unlike add and delete.
        if (PlasticVcs.getInstance(project).isEnabled())
            executeBlockMove(movedOldFilePath, movedNewFilePath);
        else
            executeSingleMoveOperations(movedOldFilePath, movedNewFilePath);
    }

    /**
     * Cached data is kept when the file was writable. Otherwise the PlasticFile stored under
     * PlasticFile.KEY is dropped, so later lookups cannot reuse it.
     */
    private void refreshUserData(VirtualFile file, boolean wasWritable) {
        if (wasWritable)
            return;

        file.putUserData(PlasticFile.KEY, null);
    }

    private void executeAdd(VirtualFile vFile) {
        // When PlasticVcs is not enabled, the add starts only after a fixed pause.
        waitInOfflineMode();

        AddOperation addOperation = new AddOperation(new VirtualFile[]{vFile}, true);
        addOperation.executeOrLog(project, true, false);
    }

    private void executeBlockDelete(String filePath) {
        try {
            // A new handler is built for each call: processFile registers the path and execute
            // then runs the delete. A VcsException is shown in an error dialog instead of being
            // thrown.
            DeleteHandler handler = new DeleteHandler(project);

            handler.processFile(new File(filePath));
            handler.execute();
        } catch (VcsException e) {
            AbstractVcsHelper.getInstance(project).showError(e, Localization.bind("dialog.title.plastic"));
        }
    }

    private void executeSingleDeleteOperations(VirtualFile vFile) {
        // Offline, a directory delete only shows an error dialog. Single files go on to the normal
        // delete. The path is gone from disk by now, so the deleted VirtualFile tells a directory.
        if (vFile.isDirectory()) {
            AbstractVcsHelper.getInstance(project).showError(new VcsException(Localization.bind("delete.directories.offline")), Localization.bind("dialog.title.plastic"));
            return;
        }

        executeBlockDelete(vFile.getPath());
    }

    /**
     * The handler takes the destination as a parent directory plus a name; for example,
     * /ws/src/B.java gives the parent /ws/src and the name B.java.
     */
    private void executeBlockMove(String movedOldFilePath, String movedNewFilePath) {
        try {
            File oldFile = new File(movedOldFilePath);
            File newFile = new File(movedNewFilePath);

            MoveRenameHandler handler = new MoveRenameHandler(project);
            handler.onFileRenamedOrMoved(oldFile, newFile.getParent(), newFile.getName());
            handler.execute();
        } catch (VcsException e) {
            AbstractVcsHelper.getInstance(project).showError(e, Localization.bind("dialog.title.plastic"));
        }
    }

    private void executeSingleMoveOperations(String movedOldFilePath, String movedNewFilePath) {
        // This runs from before(), so the old path still exists on disk and Files.isDirectory can
        // tell whether it is a directory.
        if (Files.isDirectory(Paths.get(movedOldFilePath))) {
            AbstractVcsHelper.getInstance(project).showError(new VcsException("Rename or move directories is not supported in offline mode. Please, undo this change and try it again when connect to the Unity Version Control server"), Localization.bind("dialog.title.plastic"));
            return;
        }

        executeBlockMove(movedOldFilePath, movedNewFilePath);
    }

    private void waitInOfflineMode() {
        if (PlasticVcs.getInstance(project).isEnabled())
            return;

        // short pause before running the operation while offline
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Null and non-local files, files with no VCS mapped, files under the workspace plastic folder
     * and potentially ignored files are all skipped.
     */
    private boolean isValidFile(VirtualFile vFile) {
        if (vFile == null || !vFile.isInLocalFileSystem())
            return false;

        if (ProjectLevelVcsManager.getInstance(project).getVcsFor(vFile) == null)
            return false;

        if (PlasticManager.getInstance(project).isUnderWorkspacePlasticFolder(vFile))
            return false;

        return !VcsIgnoreManager.getInstance(project).isPotentiallyIgnoredFile(vFile);
    }

    @Nullable
    private FStat getFileStatus(PlasticFile pFile) {
        try {
            return pFile.getFstat(project);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }

        return null;
    }

    /**
     * Both the check and the action run on a pooled thread, so the event loop returns at once. A
     * change made in the IDE runs the action directly. A change found by a refresh first asks for
     * a recorded move: with none, the action runs; with one, it is replayed as a move only when
     * shouldMove is set, and otherwise nothing happens. A VcsException from either path is logged.
     */
    private void checkFileMovement(PlasticFile pFile, boolean isFromRefresh, boolean shouldMove, BooleanSupplier canBeRunCallback, Runnable onNotMovedCallback) {
        ApplicationManager.getApplication()
                .executeOnPooledThread(() -> {
                    if (!canBeRunCallback.getAsBoolean())
                        return;

                    try {
                        if (!isFromRefresh)
                            onNotMovedCallback.run();
                        else {
                            Optional<MovedChangeInfo> change = pFile.getMovedChangeInfo(project);

                            if (change.isEmpty())
                                onNotMovedCallback.run();
                            else if (shouldMove)
                                executeBlockMove(change.get().getSrcPath(), change.get().getDstPath());
                        }
                    } catch (VcsException e) {
                        LOG.error(e.getMessage());
                    }
                });
    }
}
