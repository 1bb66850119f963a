// Stand-in for the IntelliJ platform: runs requests once after a delay, on a pooled thread or the Swing thread.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class Alarm implements Disposable {
    private static final ScheduledExecutorService ourScheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "Alarm");
        thread.setDaemon(true);
        return thread;
    });

    public enum ThreadToUse {
        SWING_THREAD, POOLED_THREAD
    }

    private final ThreadToUse mThreadToUse;
    private final List<ScheduledFuture<?>> mRequests = new ArrayList<>();
    private volatile boolean mDisposed;

    public Alarm() {
        this(ThreadToUse.SWING_THREAD);
    }

    public Alarm(Disposable parentDisposable) {
        this(ThreadToUse.SWING_THREAD, parentDisposable);
    }

    public Alarm(ThreadToUse threadToUse) {
        mThreadToUse = threadToUse;
    }

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        this(threadToUse);
        if (parentDisposable != null)
            Disposer.register(parentDisposable, this);
    }

    public void addRequest(Runnable request, int delayMillis) {
        addRequest(request, (long) delayMillis);
    }

    public synchronized void addRequest(Runnable request, long delayMillis) {
        if (mDisposed)
            return;
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable task = () -> {
            synchronized (this) {
                mRequests.remove(self[0]);
            }
            if (mThreadToUse == ThreadToUse.SWING_THREAD)
                SwingUtilities.invokeLater(request);
            else
                request.run();
        };
        self[0] = ourScheduler.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        mRequests.add(self[0]);
    }

    /** Cancels the requests that have not started; returns how many. */
    public synchronized int cancelAllRequests() {
        int count = 0;
        for (ScheduledFuture<?> request : mRequests) {
            if (request.cancel(false))
                count++;
        }
        mRequests.clear();
        return count;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    @Override
    public void dispose() {
        mDisposed = true;
        cancelAllRequests();
    }
}
