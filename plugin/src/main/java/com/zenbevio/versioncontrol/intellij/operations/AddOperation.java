package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Schedules files for addition. getChanges reports them as added from local state alone, which
 * lets the changes view update while offline.
 */
public class AddOperation extends VcsOperation {
    @OptionTag
    private boolean mbRecursive = false;

    /**
     * Creates a new add operation that doesn't have any targets set, yet.
     */
    public AddOperation() {
        super("add.operation.title", "add.operation.message");
    }

    /**
     * Creates a new add operation and sets the supplied array of files as targets.
     * @param resources An array of files to be added.
     * @param bRecursive true to add a directory recursively.
     */
    public AddOperation(VirtualFile[] resources, boolean bRecursive) {
        // Only this constructor can set the recursive flag; the File[] constructor always leaves
        // it false.
        this(getFiles(resources));
        mbRecursive = bRecursive;
    }

    /**
     * Creates a new add operation and sets the supplied array of files as targets.
     * @param resources An array of files to be added.
     */
    public AddOperation(File[] resources) {
        this();
        // The add operation will surely work offline
        setAffectedFiles(resources);
        setValidOffline(true);
    }

    /**
     * Creates the PlasticCommand that acutally runs for this operation.
     * @return The PlasticCommand that is to run for this operation
     */
    @Override
    protected PlasticCommand createCommand() {
        // "-R" is passed only for recursive adds; otherwise the command gets no extra parameters.
        String[] parameters = mbRecursive ? new String[]{ "-R" } : null;
        PlasticCommand cmd = new PlasticCommand(PlasticCommand.ADD, getAffectedFiles(), parameters);
        // NOTE: A workspace can only be modified by one thread at any time.
        cmd.setBlockExecution(true);
        return cmd;
    }

    /**
     * Gets the changes that should appear in the local changes view.
     * We need to do this in order to update the status of the items after running a command
     * @return A list of PlasticOfflineChange objects representing the changes for an operation.
     */
    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        ArrayList<PlasticOfflineChange> changes = new ArrayList<>();
        for (File f: getAffectedFiles()) {
            addChange(getFilePath(f), changes);
        }
        return changes;
    }

    /**
     * Paths with no VirtualFile produce no entry, so the result can be shorter than the affected
     * files.
     */
    private void addChange(@NotNull FilePath filePath, ArrayList<PlasticOfflineChange> changes) {
        VirtualFile vFile = filePath.getVirtualFile();
        if (vFile == null)
            return; // Didn't run -> no changes
        // Directories get FileStatus.NOT_CHANGED. A file gets a Change with no before revision,
        // which the IDE shows as added.
        if (filePath.isDirectory()) {
            // Directories are listed without a content change
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            Change change = new Change(null, afterRevision, FileStatus.NOT_CHANGED);
            changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), change));
        }
        else {
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(null, afterRevision)));
        }
    }

}
