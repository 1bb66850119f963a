/*
 * Wraps one DIFF command for two item specs and runs it from the given execution path through
 * PlasticShell.simpleExecution. A false result turns the collected output into the dialog text,
 * and an exception supplies its message instead.
 */
package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.util.ArrayList;

/**
 * Runs the diff on its own thread so the caller is not blocked. Any failure is shown in a dialog
 * on the UI thread.
 */
public class DiffTwoRevisionsOperation implements Runnable {

    PlasticCommand mCommand;
    String mExecutionPath;
    Project mProject;

    public DiffTwoRevisionsOperation(String itemSpec1, String itemSpec2, String executionPath, Project proj) {
        mCommand = new PlasticCommand(
                PlasticCommand.DIFF,
                new String[]{itemSpec1, itemSpec2});
        mExecutionPath = executionPath;
        mProject = proj;
    }

    public void execute() {
        Thread runner = new Thread(this);
        runner.start();
    }

    public void run() {
        try {
            ArrayList output = new ArrayList();
            // simpleExecution collects the command's lines into output, and false marks a failed
            // diff.
            if (!PlasticShell.simpleExecution(mCommand, mExecutionPath, output))
                showError(output);
        }
        catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    protected void showError(String message) {
        // The dialog is queued with invokeLater because run executes on the worker thread, not the
        // UI thread.
        ApplicationManager.getApplication().invokeLater(() ->
                Messages.showInfoMessage(mProject, message, Localization.bind("dialog.title.plastic")));
    }

    protected void showError(ArrayList output) {
        // Each entry gets a trailing newline, so entries "a" and "b" become "a\nb\n".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < output.size(); i++) {
            sb.append(output.get(i));
            sb.append("\n");
        }
        showError(sb.toString());
    }
}
