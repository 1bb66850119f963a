/*
 * Undoes pending changes on a set of files and marks itself valid offline, so it survives replay
 * of the offline log. While queued, checkMerge lets it erase an earlier queued add of the same
 * files. getChanges reports each file that is present in the virtual file system as an unchanged
 * change built from its current content and flagged invalid.
 */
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class UndoChangesOperation extends VcsOperation{
    @OptionTag
    private String mExecutionDir;

    public UndoChangesOperation(){
        super("undo.operation.title","undo.operation.message");
    }
    public UndoChangesOperation(String executionDir, VirtualFile[] resources){
        this(executionDir, getFiles(resources));
    }
    public UndoChangesOperation(String executionDir, File[] resources){
        this();
        setAffectedFiles(resources);
        setValidOffline(true);
        mExecutionDir = executionDir;
    }

    @Override
    protected PlasticCommand createCommand() {
        // No extra arguments are passed. The command blocks, so the base internalExecute sets this
        // object as notifier, and turning off cancel-on-error lets the base Error record a failure
        // on one file without cancelling the progress for the rest.
        PlasticCommand cmd = new PlasticCommand(PlasticCommand.UNDO,mExecutionDir, getAffectedFiles(), null);
        cmd.setBlockExecution(true);
        cmd.setCancelOnError(false);
        return cmd;
    }

    @Override
    public VcsOperation checkMerge(VcsOperation oldOp) {
        // Returning null makes addToLog remove the queued add of these same files from the log.
        if(oldOp instanceof AddOperation
                && Arrays.asList(getAffectedFiles()).containsAll(Arrays.asList(oldOp.getAffectedFiles()))){
            // undoing a pending add cancels it out
            return null;
        }
        return super.checkMerge(oldOp);
    }

    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        // Files with no virtual file map to null and are filtered out, so the list can be shorter
        // than the affected files.
        return Arrays.stream(getAffectedFiles())
                .map(file -> buildPlasticOfflineChange(file))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private PlasticOfflineChange buildPlasticOfflineChange(File file) {
        FilePath filePath = getFilePath(file); //make sure it's a FilePath that the Vcs looks at
        VirtualFile vFile = filePath.getVirtualFile();
        // null when the file is not present in the virtual file system
        if (vFile == null)
            return null;

        ContentRevision afterRevision = CurrentContentRevision.create(filePath);
        PlasticOfflineChange change = new PlasticOfflineChange(vFile,
                                                     new Change(
                                                     null,
                                                     afterRevision,
                                                     FileStatus.NOT_CHANGED));
        change.setValid(false);
        return change;
    }
}
