/*
 * Flushes the VFS listener's pending events after each IDE command that leaves work behind, by
 * handing them to a cancellable background task. The listener owns the pending state, and this
 * class only decides when to drain it.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsBundle;

import org.jetbrains.annotations.NotNull;

public class PlasticCommandListener implements CommandListener {
    private final PlasticVFSListener mVFSListener;
    private final Project mProject;

    public PlasticCommandListener(PlasticVFSListener vfsListener, Project project) {
        mVFSListener = vfsListener;
        mProject = project;
    }

    @Override
    public void commandFinished(@NotNull CommandEvent event) {
        // Checking first avoids queuing an empty background task after every command.
        if (!mVFSListener.isAnythingToProcess()) {
            return;
        }

        processEventsInBackground();
    }

    private void processEventsInBackground() {
        new Task.Backgroundable(mProject,
            VcsBundle.message("progress.title.version.control.processing.changed.files"),
            true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // If the task was cancelled before it started, this throws and the pending events
                // stay unprocessed.
                indicator.checkCanceled();
                mVFSListener.processPendingEvents();
            }

            @Override
            public boolean isHeadless() {
                return false;
            }
        }.queue();
    }

}
