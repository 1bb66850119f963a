// Stand-in for the client library: hands per-item progress to a command's INotifier, or keeps the first error when there is none.
package com.codicesoftware.plastic.core;

import java.io.File;

public class Progress {
    private final INotifier mNotifier;
    private final boolean mCancelOnError;
    private PlasticException mFirstError;

    public Progress(INotifier notifier, boolean cancelOnError) {
        mNotifier = notifier;
        mCancelOnError = cancelOnError;
    }

    public void start(File path) {
        if (mNotifier != null)
            mNotifier.StartWork(path);
    }

    public void success(File path) {
        if (mNotifier != null)
            mNotifier.Success(path, 0);
    }

    public void error(File path, PlasticException e) {
        if (mFirstError == null)
            mFirstError = e;
        if (mNotifier != null)
            mNotifier.Error(path, e);
    }

    /** True when the remaining items are to be skipped. */
    public boolean stopped() {
        return mFirstError != null && (mCancelOnError || mNotifier == null);
    }

    /** Without a notifier the first error is the command's error. */
    public void finish() throws PlasticException {
        if (mNotifier == null && mFirstError != null)
            throw mFirstError;
    }
}
