/*
 * Describes adding local files to Plastic as a queued operation. The constructors fix the affected
 * files and the recursion flag, and createCommand turns them into a blocking ADD command.
 * getChanges builds the IDE change entries that stand for the additions while the command cannot
 * run. VirtualFile arrays are converted through getFiles before the File-based constructor stores
 * them.
 */
package com.zenbevio.versioncontrol.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddOperation extends VcsOperation
{
    /**
     * When true, createCommand passes "-R". Only the VirtualFile constructor sets it, so
     * operations rebuilt from File arrays, as in the other operations' checkMerge, keep false.
     */
    private boolean mbRecursive = false;

    public AddOperation()
    {
        super( "add.operation.title", "add.operation.message" );
    }

    public AddOperation( VirtualFile[] resources, boolean bRecursive )
    {
        // Delegating first means the files and the offline flag are already set when the recursion
        // flag is stored.
        this( getFiles( resources ) );

        mbRecursive = bRecursive;
    }

    public AddOperation( File[] resources )
    {
        this();
        setAffectedFiles( resources );
        setValidOffline( true );
    }

    protected PlasticCommand createCommand()
    {
        // Null rather than an empty array means no extra parameters.
        String[] parameters = ( mbRecursive ) ? new String[]{"-R"} : null;

        PlasticCommand cmd = new PlasticCommand( PlasticCommand.ADD, getAffectedFiles(), parameters );
        cmd.setBlockExecution( true );
        return cmd;
    }

    public List<PlasticOfflineChange> getChanges( Project project )
    {
        ArrayList<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();

        for ( File f : getAffectedFiles() )
            addChange( getFilePath( f ), changes );

        return changes;
    }

    /**
     * Paths with no VirtualFile, such as a file gone from disk, add nothing. Each entry has no
     * before revision, which marks it as new. Folders get NOT_CHANGED, while files use the Change
     * constructor that works out the status itself.
     */
    private void addChange( @NotNull FilePath filePath, ArrayList<PlasticOfflineChange> changes )
    {
        VirtualFile vFile = filePath.getVirtualFile();
        if ( vFile == null )
            return;

        if ( filePath.isDirectory() )
        {
            ContentRevision afterRevision = CurrentContentRevision.create( filePath );
            Change change = new Change( null, afterRevision, FileStatus.NOT_CHANGED );
            changes.add( new PlasticOfflineChange( filePath.getVirtualFile(), change ) );
        }
        else
        {
            ContentRevision afterRevision = CurrentContentRevision.create( filePath );
            changes.add( new PlasticOfflineChange( filePath.getVirtualFile(), new Change( null, afterRevision ) ) );
        }
    }

}
