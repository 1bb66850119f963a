/*
 * Runs a Plastic DIFF between two item specs in a given working path on a background thread.
 * Failures are shown in an info dialog posted to the UI thread. execute starts the thread and run
 * performs the command. The showError overloads turn either the command output or an exception
 * message into the dialog text.
 */
package com.zenbevio.versioncontrol.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.util.ArrayList;

public class DiffTwoRevisionsOperation implements Runnable
{
    PlasticCommand mCommand;
    String mExecutionPath;
    Project mProject;

    public DiffTwoRevisionsOperation( String itemSpec1, String itemSpec2, String executionPath, Project proj )
    {
        mCommand = new PlasticCommand( PlasticCommand.DIFF, new String[]{itemSpec1, itemSpec2} );
        mExecutionPath = executionPath;

        mProject = proj;
    }

    /**
     * The diff runs on a new thread so the caller is not blocked. Any failure on that thread is
     * reported through showError, which shows it on the UI thread.
     */
    public void execute()
    {
        Thread runner = new Thread( this );
        runner.start();
    }

    public void run()
    {
        try
        {
            // Output is collected so that, when simpleExecution reports failure, its lines become
            // the error text.
            ArrayList output = new ArrayList();
            if ( !PlasticShell.simpleExecution( mCommand, mExecutionPath, output ) )
                showError( output );
        }
        catch ( Exception ex )
        {
            showError( ex.getMessage() );
        }
    }

    protected void showError( String message )
    {
        ApplicationManager.getApplication().invokeLater( () ->
                Messages.showInfoMessage( mProject, message, Localization.bind( "dialog.title.plastic" ) ) );
    }

    /**
     * Appends a newline after every entry, so the output ["a", "b"] becomes "a\nb\n".
     */
    protected void showError( ArrayList output )
    {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < output.size(); i++ )
        {
            sb.append( output.get( i ) );
            sb.append( "\n" );
        }

        showError( sb.toString() );
    }
}
