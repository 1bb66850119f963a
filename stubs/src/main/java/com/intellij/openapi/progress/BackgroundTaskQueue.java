// Stand-in for the IntelliJ platform: runs background tasks one after another.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTaskQueue {
    private final String mTitle;
    private final ExecutorService mExecutor;

    public BackgroundTaskQueue(Project project, String title) {
        mTitle = title;
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "BackgroundTaskQueue " + title);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Queues the task; it runs after every task queued before it has finished, callbacks included. */
    public void run(Task.Backgroundable task) {
        ProgressManager.getInstance().submit(task, mExecutor);
    }

    public String getTitle() {
        return mTitle;
    }
}
