/*
 * Builds a Plastic undo-unchanged command over a set of files and runs it, recursively if asked.
 * The constructors store the execution directory, the files and the recursive flag. createCommand
 * turns them into a blocking command with this object as notifier, and internalExecute passes it
 * to PlasticShell, so per-file callbacks reach the base class's Success and Error.
 */
package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.zenbevio.versioncontrol.application.PlasticVcs;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class UncoUnchangedOperation extends VcsOperation {
    private String mExecutionDir;
    private boolean mbRecursive;

    private UncoUnchangedOperation(){
        super("uncounchanged.operation.title","uncounchanged.operation.message");
    }
    public UncoUnchangedOperation(File executionDir, File[] resources){
        this(executionDir,resources,false);
    }
    /**
     * executionDir must be non-null because its path is read here. The operation is never marked
     * valid offline, so if it is queued, replayLog drops it.
     */
    public UncoUnchangedOperation(File executionDir, File[] resources, boolean bRecursive){
        this();
        setAffectedFiles(resources);
        mExecutionDir = executionDir.getPath();
        mbRecursive = bRecursive;
    }

    @Override
    protected PlasticCommand createCommand() {
        ArrayList<String> cmdParams = new ArrayList<>();
        if(mbRecursive){
            // Only recursive mode adds a flag, so bRecursive=true gives the arguments ["-R"] and
            // false gives an empty array.
            cmdParams.add("-R");
        }
        PlasticCommand cmd = new PlasticCommand(PlasticCommand.UNDO_UNCHANGED,mExecutionDir, getAffectedFiles(), cmdParams.toArray(new String[0]));
        cmd.setBlockExecution(true);
        cmd.setNotifier(this);
        return cmd;
    }

    public Change[] getChanges(){
        return null;
    }

    @Override
    public void executeOrLog(Project project, boolean bWithProgress, boolean bCanBeCanceled) {
        // Unlike the base version, a disabled VCS makes this return without queuing the operation
        // in the offline log, and no error dialog is shown after the run.
        if (!PlasticVcs.getInstance(project).isEnabled()){
            return;
        }

        if (bWithProgress)
            executeWithProgress(project,bCanBeCanceled);
        else
            execute();
    }

    @Override
    protected void internalExecute() throws PlasticException {
        PlasticCommand cmd = getCommand();
        PlasticShell.execute(cmd);
    }

    @Override
    public void Success(@NotNull File path, int returnValue) {
        super.Success(path, returnValue);
    }
}
