package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.commands.RemoveCommand;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.xmlb.annotations.OptionTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes one path. mPath is null when the no-argument constructor was used.
 */
public class DeleteOperation extends VcsOperation {

    @OptionTag
    private final String mPath;

    /**
     * Creates a new delete operation that doesn't have any targets set, yet.
     */
    public DeleteOperation() {
        this(null);
    }

    /**
     * Creates a new delete operation for the supplied path.
     * @param path The location to remove.
     */
    public DeleteOperation(String path) {
        super("delete.operation.title", "delete.operation.message");
        setValidOffline(true);
        mPath = path;
    }

    /**
     * Creates the PlasticCommand that acutally runs for this operation.
     * @return The PlasticCommand that is to run for this operation
     */
    @Override
    protected PlasticCommand createCommand() {
        RemoveCommand remove = new RemoveCommand(mPath, false/*don't remove controlled children*/);
        return remove.getCommand();
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // Entries equal to mPath are dropped from the pending add and make this delete invalid
        // offline. The others go into a new AddOperation, or null if none remain.
        if (oldOp instanceof AddOperation) {
            List<File> oldPaths = new ArrayList<>();
            for (File affectedFile : oldOp.getAffectedFiles()) {
                if (FileUtil.pathsEqual(affectedFile.getPath(), mPath)) {
                    // Can't add and delete at the same time offline
                    setValidOffline(false);
                } else {
                    oldPaths.add(affectedFile);
                }
            }
            // Return a new add op only if once still remains
            if (oldPaths.size() == 0)
                return null;
            // The rebuilt add goes through the File[] constructor, so it is never recursive.
            return new AddOperation(oldPaths.toArray(new File[0]));
        }

        // A pending checkout or undo just loses the deleted path; this delete stays valid offline.
        if (oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation) {
            List<File> oldPaths = new ArrayList<>();
            for (File f : oldOp.getAffectedFiles()) {
                if (!FileUtil.pathsEqual(f.getPath(), mPath))
                    oldPaths.add(f);
            }

            // Return a new operation only if once still remains
            return !oldPaths.isEmpty() ? createTypedOperation(oldOp, oldPaths.toArray(new File[0])) : null;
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
