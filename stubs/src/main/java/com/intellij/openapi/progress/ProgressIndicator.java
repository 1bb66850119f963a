// Stand-in for the IntelliJ platform: the progress and cancel state of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void start();

    void stop();

    boolean isRunning();

    void cancel();

    boolean isCanceled();

    /** Throws ProcessCanceledException once cancelled. */
    void checkCanceled();

    void setText(String text);

    String getText();

    void setText2(String text);

    String getText2();

    void setFraction(double fraction);

    double getFraction();

    void setIndeterminate(boolean indeterminate);

    boolean isIndeterminate();
}
