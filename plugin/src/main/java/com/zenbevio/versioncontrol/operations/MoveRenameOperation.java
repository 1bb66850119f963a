/*
 * Queues a move or rename from one path to another. createCommand delegates to MoveCommand, and
 * getChanges rebuilds the IDE change at the new location while offline. checkMerge folds the move
 * into an earlier queued add, checkin, move, checkout or undo. mChange keeps the change built for
 * a recently added item, so later getChanges calls and chained moves keep treating the item as an
 * addition rather than a move.
 */
package com.zenbevio.versioncontrol.operations;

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
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;
import com.zenbevio.versioncontrol.application.changes.PlasticCachingContentRevision;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveRenameOperation extends VcsOperation
{

    /**
     * Not final because a merge with an earlier chained move rewrites it to that move's source.
     */
    private String mOldPath;
    private final String mNewPath;

    /**
     * Set by createRecentlyAddedChange and copied from an earlier move in checkMerge. When
     * non-null it is an added change, one with no before revision.
     */
    private Change mChange = null;

    public MoveRenameOperation()
    {
        this( null, null );
    }

    public MoveRenameOperation( String oldPath, String newPath )
    {
        super( "move.operation.title", "move.operation.message" );
        mOldPath = oldPath;
        mNewPath = newPath;

        setValidOffline( true );
    }

    protected PlasticCommand createCommand()
    {
        MoveCommand moveCmd = new MoveCommand( mOldPath, mNewPath );
        return moveCmd.getCommand();
    }

    @Override
    public List<PlasticOfflineChange> getChanges( Project project )
    {
        // The cases are tried in order and the first match wins. A pending addition known at the
        // old path, then at the new path, then the one remembered in mChange, each yields a plain
        // added change at the new location. Only when none applies is a real move change built.
        ArrayList<PlasticOfflineChange> result = new ArrayList<PlasticOfflineChange>();

        VcsContextFactory factory = VcsContextFactory.getInstance();
        File beforeFile = new File( mOldPath );
        File afterFile = new File( mNewPath );
        FilePath beforePath = factory.createFilePathOn( beforeFile, beforeFile.isDirectory() );
        FilePath afterPath = factory.createFilePathOn( afterFile, afterFile.isDirectory() );

        // The change list manager tells whether either path already has a pending change. An entry
        // without a before revision means the item was added rather than versioned.
        Change beforeChange = ChangeListManager.getInstance( project ).getChange( beforePath );
        Change afterChange = ChangeListManager.getInstance( project ).getChange( afterPath );

        PlasticOfflineChange fromPrevious = createChangeFromPreviousChange( afterPath, beforeChange );
        if ( fromPrevious != null )
        {
            result.add( fromPrevious );
            return result;
        }

        fromPrevious = createChangeFromPreviousChange( afterPath, afterChange );
        if ( fromPrevious != null )
        {
            result.add( fromPrevious );
            return result;
        }

        fromPrevious = createChangeFromPreviousChange( afterPath, mChange );
        if ( fromPrevious != null )
        {
            // item was just added
            result.add( fromPrevious );
            return result;
        }

        if ( beforeChange != null && beforeChange.getBeforeRevision() == null && afterPath.getVirtualFile() != null )
        {
            result.add( createRecentlyAddedChange( afterPath ) );
            return result;
        }

        // With no virtual file at the new location, the method returns null rather than an empty
        // list.
        if ( afterPath.getVirtualFile() == null )
            return null;

        ContentRevision beforeRevision;
        // For a folder, the before revision is the current content at the old path, and each
        // direct file child gets its own entry; subfolders are not visited. For a file, the before
        // revision comes from content cached for the old path, paired with the new path.
        if ( afterFile.isDirectory() )
        {
            beforeRevision = CurrentContentRevision.create( beforePath );

            // create changes for the folder items
            for ( VirtualFile child : afterPath.getVirtualFile().getChildren() )
            {
                if ( !child.isDirectory() )
                {
                    PlasticOfflineChange change = createChangeForChild( project, child );
                    if ( change != null )
                        result.add( change );
                }
            }
        }
        else
            beforeRevision = PlasticCachingContentRevision.create( project, beforePath, afterPath );

        ContentRevision afterRevision = CurrentContentRevision.create( afterPath );
        Change change;
        // Folders get NOT_CHANGED, while files let Change work out the status from the two
        // revisions.
        if ( afterPath.isDirectory() )
            change = new Change( beforeRevision, afterRevision, FileStatus.NOT_CHANGED );
        else
            change = new Change( beforeRevision, afterRevision );

        result.add( new PlasticOfflineChange( afterPath.getVirtualFile(), change ) );

        return result;
    }

    /**
     * Returns an added change only when the given change exists, has no before revision and the
     * target has a virtual file; otherwise it returns null.
     */
    private PlasticOfflineChange createChangeFromPreviousChange( FilePath filePath, Change change )
    {
        if ( change == null )
            return null;

        if ( change.getBeforeRevision() != null )
            return null;

        if ( filePath.getVirtualFile() == null )
            return null;

        return createRecentlyAddedChange( filePath );
    }

    @Nullable
    private PlasticOfflineChange createChangeForChild( Project project, VirtualFile child )
    {
        // Unversioned children are left out. A versioned child with no pending change gets a
        // change whose before and after are the same current content.
        if ( ChangeListManager.getInstance( project ).isUnversioned( child ) )
            return null;

        Change change = ChangeListManager.getInstance( project ).getChange( child );
        if ( change == null )
        {
            ContentRevision current = CurrentContentRevision.create( VcsUtil.getFilePath( new File( child.getPath() ) ) );
            change = new Change( current, current );
        }

        return new PlasticOfflineChange( child, change );
    }

    /**
     * Side effect: stores the new change in mChange, where later getChanges calls and a following
     * chained move pick it up.
     */
    @NotNull
    private PlasticOfflineChange createRecentlyAddedChange( FilePath filePath )
    {
        ContentRevision afterRevision = CurrentContentRevision.create( filePath );
        mChange = new Change( null, afterRevision );

        return new PlasticOfflineChange( filePath.getVirtualFile(), mChange );
    }

    public VcsOperation checkMerge( VcsOperation oldOp )
    {
        if ( oldOp instanceof AddOperation )
        {
            List<File> filesToAdd = new ArrayList<File>();
            for ( File addedFile : oldOp.getAffectedFiles() )
            {
                // Moving a path that is only queued for add rewrites the pending add to the new
                // path and marks this move invalid offline. Example: add of a and b, then a moved
                // to c, returns an add of c and b.
                if ( FileUtil.pathsEqual( addedFile.getPath(), mOldPath ) )
                {
                    setValidOffline( false );
                    filesToAdd.add( new File( mNewPath ) );
                }
                else
                    filesToAdd.add( addedFile );
            }

            return new AddOperation( filesToAdd.toArray( new File[0] ) );
        }
        else if ( oldOp instanceof CheckinOperation )
        {
            CheckinOperation oldCheckin = (CheckinOperation) oldOp;
            List<File> dirsToCheckin = new ArrayList<File>();
            File oldFile = new File( mOldPath );
            File newFile = new File( mNewPath );
            for ( File ciDir : oldOp.getAffectedFiles() )
            {
                // Each checkin path equal to the moved file's parent folder is swapped for the new
                // parent. Example: a checkin of /p followed by moving /p/f to /q/f returns a
                // checkin of /q with the same comment and forced flag.
                if ( FileUtil.pathsEqual( ciDir.getPath(), oldFile.getParent() ) )
                    dirsToCheckin.add( new File( newFile.getParent() ) );
                else
                    dirsToCheckin.add( ciDir );
            }

            return new CheckinOperation( dirsToCheckin.toArray( new File[0] ), oldCheckin.getComments(), oldCheckin.isForced() );
        }
        else if ( oldOp instanceof MoveRenameOperation )
        {
            MoveRenameOperation oldMove = (MoveRenameOperation) oldOp;
            // If the earlier move ended where this one starts, the two chain. a→b then b→c makes
            // this move a→c, takes over the earlier mChange and returns null. a→b then b→a returns
            // null and marks this move invalid offline. Moves that don't chain fall through to the
            // base merge.
            if ( FileUtil.pathsEqual( oldMove.mNewPath, mOldPath ) )
            {
                if ( FileUtil.pathsEqual( oldMove.mOldPath, mNewPath ) )
                {
                    // move to the original location - undo
                    setValidOffline( false );
                    return null;
                }

                mOldPath = oldMove.mOldPath;
                mChange = oldMove.mChange;
                setValidOffline( true );
                return null;
            }
        }
        else if ( oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation )
        {
            boolean conflict = false;
            List<File> oldPaths = new ArrayList<File>();
            for ( File f : oldOp.getAffectedFiles() )
            {
                // Only a pending checkout or undo that includes the old path is rewritten, without
                // that path, and this move's offline flag stays unchanged. Otherwise the base
                // merge decides.
                if ( FileUtil.pathsEqual( f.getPath(), mOldPath ) )
                    conflict = true;
                else
                    oldPaths.add( f );
            }

            if ( conflict )
                return ( !oldPaths.isEmpty() ) ? createTypedOperation( oldOp, oldPaths.toArray( new File[0] ) ) : null;
        }

        return super.checkMerge( oldOp );
    }

    /**
     * Uses the same mapping as DeleteOperation: an undo copy gets an empty first argument, and any
     * other type yields null.
     */
    private VcsOperation createTypedOperation( VcsOperation oldOp, File[] paths )
    {
        if ( oldOp instanceof CheckoutOperation )
            return new CheckoutOperation( paths );
        else if ( oldOp instanceof UndoChangesOperation )
            return new UndoChangesOperation( "", paths );
        else
            return null;
    }

}
