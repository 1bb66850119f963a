/*
 * Updates the given files through an UpdateCommand instead of a PlasticCommand and keeps its
 * UpdateResult for callers. It is not marked valid offline, so the log's replay removes it.
 */
package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.commands.UpdateCommand;
import com.codicesoftware.plastic.commontypes.UpdateResult;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class UpdateOperation extends VcsOperation {
    private UpdateResult mUpdateResult;


    public UpdateOperation(){
        super("update.operation.title","update.operation.message");
    }
    public UpdateOperation(VirtualFile[] resources){
        this(getFiles(resources));
    }
    private UpdateOperation(File[] resources){
        this();
        setAffectedFiles(resources);
    }

    @Override
    protected PlasticCommand createCommand() {
        // No PlasticCommand is built. Because of that, the base isCancelOnError sees null and
        // returns true, so any file error reported to Error cancels the progress.
        return null;
    }

    @Override
    protected void internalExecute() throws PlasticException{
            UpdateCommand update = new UpdateCommand(getAffectedFiles(),this);
            update.execute();
            mUpdateResult = update.getUpdateResult();
    }

    public UpdateResult getUpdateResult() {
        // Stays null until internalExecute completes without throwing.
        return mUpdateResult;
    }

    public Change[] getChanges() {
        return new Change[0];
    }
}
