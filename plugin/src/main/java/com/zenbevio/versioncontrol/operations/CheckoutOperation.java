/*
 * Queues a checkout of files for editing. prepareOffline caches each file's current content
 * through PlasticCachingContentRevision and then clears read-only attributes. getChanges later
 * pairs that cached content, as the before revision, with the content on disk. createCommand
 * builds a blocking CHECKOUT command. checkMerge handles a checkout queued right after an undo
 * differently from the base merge.
 */
package com.zenbevio.versioncontrol.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;
import com.zenbevio.versioncontrol.application.changes.PlasticCachingContentRevision;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckoutOperation extends VcsOperation
{
    private static final Logger LOG = Logger.getInstance( CheckoutOperation.class );

    public CheckoutOperation()
    {
        super( "checkout.operation.title", "checkout.operation.message" );
    }

    public CheckoutOperation( VirtualFile[] resources )
    {
        this( getFiles( resources ) );
    }

    public CheckoutOperation( File[] resources )
    {
        this();
        setAffectedFiles( resources );
        setValidOffline( true );
    }

    protected PlasticCommand createCommand()
    {
        PlasticCommand cmd = new PlasticCommand( PlasticCommand.CHECKOUT, getAffectedFiles(), null );
        cmd.setBlockExecution( true );
        return cmd;
    }

    @Override
    public List<PlasticOfflineChange> getChanges( Project project )
    {
        ArrayList<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();

        for ( File f : getAffectedFiles() )
        {
            String path = f.getPath();
            FilePath filePath = getFilePath( f );

            ContentRevision beforeRevision = PlasticCachingContentRevision.createRevision( project, path, false, path );

            // load the content now so the revision keeps it
            try
            {
                // A failed read is swallowed, so the file still appears in the result with its
                // before revision.
                beforeRevision.getContent();
            }
            catch ( VcsException e )
            {
            }

            ContentRevision afterRevision = CurrentContentRevision.create( filePath );
            VirtualFile vFile = filePath.getVirtualFile();
            if ( vFile != null )
                changes.add( new PlasticOfflineChange( filePath.getVirtualFile(), new Change( beforeRevision, afterRevision ) ) );
        }

        return changes;
    }

    @Override
    public void prepareOffline()
    {
        // Folders are skipped because only file content is cached. Files the local file system
        // cannot find are skipped too.
        for ( File f : getAffectedFiles() )
        {
            VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile( f );
            if ( vFile != null )
            {
                try
                {
                    if ( !vFile.isDirectory() )
                        PlasticCachingContentRevision.saveCurrentContent( vFile );
                }
                catch ( Exception e )
                {
                    // The first caching failure ends the method, so read-only attributes stay set
                    // on every file, including those already cached.
                    LOG.error( e );
                    return;
                }
            }
        }

        removeReadOnlyAttributes( getAffectedFiles() );
    }

    /**
     * When the earlier queued operation is an undo, this checkout is marked invalid offline and
     * null is returned instead of asking the base merge.
     */
    public VcsOperation checkMerge( VcsOperation oldOp )
    {
        if ( oldOp instanceof UndoChangesOperation )
        {
            setValidOffline( false );
            return null;
        }

        return super.checkMerge( oldOp );
    }

    /**
     * Changing attributes modifies virtual files, so the work runs in a write action posted with
     * invokeLater rather than on the caller's thread. prepareOffline therefore returns before the
     * attributes change. An IOException on one file silently ends the loop for the rest.
     */
    private void removeReadOnlyAttributes( final File[] files )
    {
        ApplicationManager.getApplication().invokeLater( () ->
        {
            ApplicationManager.getApplication().runWriteAction( () ->
            {
                try
                {
                    for ( File f : files )
                    {
                        VirtualFile vFile = VcsUtil.getVirtualFile( f );
                        if ( vFile != null )
                            ReadOnlyAttributeUtil.setReadOnlyAttribute( vFile, false );
                    }
                }
                catch ( IOException ignored )
                {
                }
            } );
        } );
    }
}
