// Stand-in for the IntelliJ platform: a plain progress indicator holding its state.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;

public class ProgressIndicatorBase implements ProgressIndicator {
    private volatile boolean mRunning;
    private volatile boolean mCanceled;
    private volatile String mText = "";
    private volatile String mText2 = "";
    private volatile double mFraction;
    private volatile boolean mIndeterminate = true;

    /**
     * Restarts even while running; the platform's indicator logs an error when started twice while
     * running.
     */
    @Override public void start() { mRunning = true; mCanceled = false; }
    @Override public void stop() { mRunning = false; }
    @Override public boolean isRunning() { return mRunning; }
    @Override public void cancel() { mCanceled = true; }
    @Override public boolean isCanceled() { return mCanceled; }

    @Override
    public void checkCanceled() {
        if (mCanceled)
            throw new ProcessCanceledException();
    }

    @Override public void setText(String text) { mText = text; }
    @Override public String getText() { return mText; }
    @Override public void setText2(String text) { mText2 = text; }
    @Override public String getText2() { return mText2; }
    @Override public void setFraction(double fraction) { mFraction = fraction; }
    @Override public double getFraction() { return mFraction; }
    @Override public void setIndeterminate(boolean indeterminate) { mIndeterminate = indeterminate; }
    @Override public boolean isIndeterminate() { return mIndeterminate; }
}
