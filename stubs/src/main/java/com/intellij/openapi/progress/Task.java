// Stand-in for the IntelliJ platform: a unit of work run with a progress indicator, then its callbacks on the Swing thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    protected final Project myProject;
    protected String myTitle;
    private final boolean myCanBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        myProject = project;
        myTitle = title;
        myCanBeCancelled = canBeCancelled;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {
    }

    public void onCancel() {
    }

    /**
     * Prints the stack trace, where the platform's Task logs the error instead.
     */
    public void onThrowable(Throwable error) {
        error.printStackTrace();
    }

    public void onFinished() {
    }

    public final Project getProject() {
        return myProject;
    }

    public final String getTitle() {
        return myTitle;
    }

    public final boolean isCancellable() {
        return myCanBeCancelled;
    }

    public boolean isModal() {
        return false;
    }

    /**
     * Reads only AWT's headless flag; the platform asks the application for unit-test or headless
     * mode.
     */
    public boolean isHeadless() {
        return java.awt.GraphicsEnvironment.isHeadless();
    }

    public final void queue() {
        ProgressManager.getInstance().run(this);
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) {
            this(project, title, true);
        }

        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }
    }

    public abstract static class Modal extends Task {
        public Modal(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }

        @Override
        public boolean isModal() {
            return true;
        }
    }
}
