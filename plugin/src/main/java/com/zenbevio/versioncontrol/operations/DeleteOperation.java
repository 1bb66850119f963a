/*
 * Queues removal of one path, building the command through RemoveCommand. checkMerge folds the
 * delete into an earlier queued add, checkout or undo. It returns a copy of that operation without
 * this path, or null when no paths remain. Deleting a path that is only queued for add also marks
 * this delete invalid offline.
 */
package com.zenbevio.versioncontrol.operations;

import com.codicesoftware.plastic.commands.RemoveCommand;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteOperation extends VcsOperation
{
    private final String mPath;

    public DeleteOperation()
    {
        this( null );
    }

    public DeleteOperation( String path )
    {
        super( "delete.operation.title", "delete.operation.message" );
        setValidOffline( true );

        mPath = path;
    }

    protected PlasticCommand createCommand()
    {
        RemoveCommand remove = new RemoveCommand( mPath, false );
        return remove.getCommand();
    }

    @Override
    public VcsOperation checkMerge( VcsOperation oldOp )
    {
        if ( oldOp instanceof AddOperation )
        {
            List<File> oldPaths = new ArrayList<File>();
            for ( File affectedFile : oldOp.getAffectedFiles() )
            {
                // Example: an add of a and b followed by a delete of a returns an AddOperation for
                // b alone, and this delete is no longer valid offline.
                if ( FileUtil.pathsEqual( affectedFile.getPath(), mPath ) )
                    setValidOffline( false );
                else
                    oldPaths.add( affectedFile );
            }

            if ( oldPaths.size() == 0 )
                return null;
            else
                return new AddOperation( oldPaths.toArray( new File[0] ) );
        }
        else if ( oldOp instanceof CheckoutOperation || oldOp instanceof UndoChangesOperation )
        {
            List<File> oldPaths = new ArrayList<File>();
            for ( File f : oldOp.getAffectedFiles() )
            {
                if ( !FileUtil.pathsEqual( f.getPath(), mPath ) )
                    oldPaths.add( f );
            }

            // Unlike the add case, a matching path here leaves this delete's offline flag
            // unchanged.
            return ( !oldPaths.isEmpty() ) ? createTypedOperation( oldOp, oldPaths.toArray( new File[0] ) ) : null;
        }

        return super.checkMerge( oldOp );
    }

    /**
     * Rebuilds an operation of the same type as the earlier one. Undo copies get an empty first
     * argument, and any other type yields null.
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
