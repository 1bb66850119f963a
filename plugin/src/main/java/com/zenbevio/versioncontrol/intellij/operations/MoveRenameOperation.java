package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.commands.MoveCommand;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.actions.VcsContextFactory;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;
import com.zenbevio.versioncontrol.application.changes.PlasticCachingContentRevision;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves mOldPath to mNewPath. mChange remembers the added-style change built for this item, so it
 * survives merging with an earlier move.
 */
public class MoveRenameOperation extends VcsOperation {

    @OptionTag
    private String mOldPath;
    @OptionTag
    private final String mNewPath;
    private Change mChange = null;

    public MoveRenameOperation() {
        this(null, null);
    }

    public MoveRenameOperation(String oldPath, String newPath) {
        super("move.operation.title", "move.operation.message");
        mOldPath = oldPath;
        mNewPath = newPath;
        setValidOffline(true);
    }

    /**
     * Creates the PlasticCommand that acutally runs for this operation.
     * @return The PlasticCommand that is to run for this operation
     */
    @Override
    protected PlasticCommand createCommand() {
        MoveCommand moveCmd = new MoveCommand(mOldPath, mNewPath);
        return moveCmd.getCommand();
    }

    /**
     * Gets the changes that should appear in the local changes view.
     * We need to do this in order to update the status of the items after running a command
     * @param project
     * @return A list of PlasticOfflineChange objects representing the changes for an operation.
     */
    public List<PlasticOfflineChange> getChanges(Project project) {
        // Order matters: first an added change at the old path, then one at the new path, then one
        // remembered from a merge. Each is reported as an added item at the new location; only
        // otherwise is a real move diff built.
        ArrayList<PlasticOfflineChange> result = new ArrayList<>();
        VcsContextFactory factory = VcsContextFactory.getInstance();

        File beforeFile = new File(mOldPath);
        File afterFile = new File(mNewPath);

        FilePath beforePath = factory.createFilePathOn(beforeFile, beforeFile.isDirectory());
        FilePath afterPath = factory.createFilePathOn(afterFile, afterFile.isDirectory());

        // Todo: how to determine if the file was added?
        Change beforeChange = ChangeListManager.getInstance(project).getChange(beforePath);
        Change afterChange = ChangeListManager.getInstance(project).getChange(afterPath);

        PlasticOfflineChange fromPrevious = createChangeFromPreviousChange(afterPath, beforeChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        fromPrevious = createChangeFromPreviousChange(afterPath, afterChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        fromPrevious = createChangeFromPreviousChange(afterPath, mChange);
        if (fromPrevious != null) {
            result.add(fromPrevious);
            return result;
        }

        // If the "old" file is listed as added, then return a change with no before revision
        if (beforeChange != null && beforeChange.getBeforeRevision() == null) {
            if (afterPath.getVirtualFile() != null) {
                result.add(createRecentlyAddedChange(afterPath));
                return result;
            }
        }

        // If the item has gone unnoticed, how should we show the change?
        if (afterPath.getVirtualFile() == null)
            return null;

        ContentRevision beforeRevision;
        // For a directory, the before revision is the old path's current content, and each direct
        // non-directory child gets its own entry. For a file, the cached content is keyed by both
        // old and new path.
        if (afterFile.isDirectory()) {
            beforeRevision = CurrentContentRevision.create(beforePath);
            // For directories add changeset changes in children
            for (VirtualFile child : afterPath.getVirtualFile().getChildren()) {
                if (!child.isDirectory()) {
                    PlasticOfflineChange change = createChangeForChild(project, child);
                    if (change != null)
                        result.add(change);
                }
            }
        } else {
            beforeRevision = PlasticCachingContentRevision.create(project, beforePath, afterPath);
        }
        ContentRevision afterRevision = CurrentContentRevision.create(afterPath);

        Change change;
        // Directories are listed as NOT_CHANGED; files get the status the Change derives from its
        // two revisions.
        if (afterPath.isDirectory())
            change = new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED);
        else
            change = new Change(beforeRevision, afterRevision);

        result.add(new PlasticOfflineChange(afterPath.getVirtualFile(), change));
        return result;
    }

    /**
     * Non-null only for a change with no before revision whose target exists locally.
     */
    private PlasticOfflineChange createChangeFromPreviousChange(FilePath filePath, Change change) {
        if (change == null)
            return null;
        if (change.getBeforeRevision() != null)
            return null;
        if (filePath.getVirtualFile() == null)
            return null;
        return createRecentlyAddedChange(filePath);
    }

    @Nullable
    private PlasticOfflineChange createChangeForChild(Project project, VirtualFile child) {
        // Unversioned children are skipped. A versioned child with no pending change gets one
        // whose before and after are the same current content.
        if (ChangeListManager.getInstance(project).isUnversioned(child))
            return null;
        Change change = ChangeListManager.getInstance(project).getChange(child);
        if (change == null) {
            ContentRevision current = CurrentContentRevision.create(VcsUtil.getFilePath(new File(child.getPath())));
            change = new Change(current, current);
        }
        return new PlasticOfflineChange(child, change);
    }

    @NotNull
    private PlasticOfflineChange createRecentlyAddedChange(FilePath filePath) {
        ContentRevision afterRevision = CurrentContentRevision.create(filePath);
        mChange = new Change(null, afterRevision);
        return new PlasticOfflineChange(filePath.getVirtualFile(), mChange);
    }

    public VcsOperation checkMerge(VcsOperation oldOp) {
        // When the old path is pending addition, the new path takes its place in a new add and
        // this move becomes invalid offline. A new AddOperation is returned even when no path
        // matched.
        if (oldOp instanceof AddOperation) {
            List<File> filesToAdd = new ArrayList<>();
            for (File addedFile : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(addedFile.getPath(), mOldPath)) {
                    // We're trying to move a file that's scheduled for addition
                    // Remove the change about it and create a new add op for the new location
                    setValidOffline(false);
                    filesToAdd.add(new File(mNewPath));
                }
                else {
                    // Keep this file in the list
                    filesToAdd.add(addedFile);
                }
            }
            return new AddOperation(filesToAdd.toArray(new File[0]));
        }

        // Entries equal to the old path's parent folder become the new path's parent, e.g. checkin
        // of /a with a move /a/x to /b/x becomes checkin of /b. Comments and the forced flag carry
        // over.
        if (oldOp instanceof CheckinOperation oldCheckin) {
            List<File> dirsToCheckin = new ArrayList<>();
            File oldFile = new File(mOldPath);
            File newFile = new File(mNewPath);
            for (File ciDir : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(ciDir.getPath(), oldFile.getParent()))
                    // Rename checked-in files -> checkin new new folder that they are MOVED to
                    dirsToCheckin.add(new File(newFile.getParent()));
                else
                    dirsToCheckin.add(ciDir);
            }
            return new CheckinOperation(dirsToCheckin.toArray(new File[0]), oldCheckin.getComments(), oldCheckin.isForced());
        }

        // Chained moves collapse: A to B followed by B to C becomes A to C, taking over the
        // earlier remembered change. B back to A cancels both.
        if (oldOp instanceof MoveRenameOperation oldMove
                && FileUtil.pathsEqual(oldMove.mNewPath, mOldPath)) {
            // We're merging another move, so..
            if (FileUtil.pathsEqual(oldMove.mOldPath, mNewPath)) {
                // .. if we're in fact revering the old move, then no need for any operations
                setValidOffline(false);
				return null;
            }
            // Merge the renames: oldMove.mNewPath + mNewPath => oldMove.mOldPath + mNewPath
            mOldPath = oldMove.mOldPath;
            mChange = oldMove.mChange;
            setValidOffline(true);
            return null;
        }

        // Only when the old path is among the files is that path dropped here; otherwise the base
        // class decides.
        if (oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation) {
            boolean conflict = false;
            List<File> oldPaths = new ArrayList<>();
            for (File f : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(f.getPath(), mOldPath))
                    conflict = true;
                else
                    oldPaths.add(f);
            }
            if (conflict) {
                if (oldPaths.isEmpty())
                    return null;
                return createTypedOperation(oldOp, oldPaths.toArray(new File[0]));
            }
        }
        return super.checkMerge(oldOp);
    }

    /**
     * Returns null for any type other than the two handled above.
     */
    private VcsOperation createTypedOperation(VcsOperation oldOp, File[] paths) {
        if (oldOp instanceof CheckoutOperation)
            return new CheckoutOperation(paths);
        if (oldOp instanceof UndoChangesOperation)
            return new UndoChangesOperation("", paths);
        return null;
    }
}
