// Stand-in for the IntelliJ platform: runs tasks with progress indicators (background tasks on pooled threads, callbacks on the Swing thread).
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProgressManager {
    private static final ProgressManager ourInstance = new ProgressManager();
    private final ThreadLocal<ProgressIndicator> mCurrentIndicator = new ThreadLocal<>();
    private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Background task");
        thread.setDaemon(true);
        return thread;
    });
    private final Object mLock = new Object();
    private int mRunningTasks;

    public static ProgressManager getInstance() {
        return ourInstance;
    }

    /** The indicator of the task running on this thread, or null. */
    public ProgressIndicator getProgressIndicator() {
        return mCurrentIndicator.get();
    }

    /**
     * An instance method here, whereas the platform's checkCanceled is static and is called as
     * ProgressManager.checkCanceled().
     */
    public void checkCanceled() {
        ProgressIndicator indicator = getProgressIndicator();
        if (indicator != null)
            indicator.checkCanceled();
    }

    /**
     * Runs the runnable under the current indicator, so checkCanceled inside it still throws once
     * that indicator is cancelled; the platform suspends cancellation checks for such a section.
     */
    public void executeNonCancelableSection(Runnable runnable) {
        runnable.run();
    }

    /** Runs the process to completion before returning; false when it was cancelled. */
    public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, Project project) {
        ProgressIndicator indicator = new ProgressIndicatorBase();
        try {
            runSynchronously(title, canBeCanceled, indicator, i -> process.run());
        } catch (ProcessCanceledException e) {
            return false;
        }
        return !indicator.isCanceled();
    }

    public void run(Task task) {
        if (task.isModal())
            runModal(task);
        else
            submit(task, mPool);
    }

    /**
     * Stand-in-only test aid: blocks until every background task (including their callbacks), every
     * pooled task of the application and every runnable posted to the Swing thread before has run.
     * Not for the Swing thread.
     */
    public void waitForAllTasks() throws InterruptedException {
        do {
            synchronized (mLock) {
                while (mRunningTasks > 0)
                    mLock.wait();
            }
            ApplicationManager.getApplication().waitForPooledTasks();
            flushSwingThread();
        } while (hasRunningTasks());
    }

    private boolean hasRunningTasks() {
        synchronized (mLock) {
            return mRunningTasks > 0;
        }
    }

    void submit(Task task, Executor executor) {
        synchronized (mLock) {
            mRunningTasks++;
        }
        try {
            executor.execute(() -> {
                try {
                    runBackground(task);
                } finally {
                    synchronized (mLock) {
                        mRunningTasks--;
                        mLock.notifyAll();
                    }
                }
            });
        } catch (RuntimeException e) {
            synchronized (mLock) {
                mRunningTasks--;
                mLock.notifyAll();
            }
            throw e;
        }
    }

    private void runBackground(Task task) {
        ProgressIndicator indicator = new ProgressIndicatorBase();
        Throwable error = null;
        try {
            runWithIndicator(indicator, task::run);
        } catch (Throwable t) {
            error = t;
        }
        Throwable failure = error;
        try {
            SwingUtilities.invokeAndWait(() -> finish(task, indicator, failure));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        }
    }

    private void runModal(Task task) {
        ProgressIndicator indicator = new ProgressIndicatorBase();
        Throwable error = null;
        try {
            runSynchronously(task.getTitle(), task.isCancellable(), indicator, task::run);
        } catch (Throwable t) {
            error = t;
        }
        Throwable failure = error;
        if (SwingUtilities.isEventDispatchThread()) {
            finish(task, indicator, failure);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> finish(task, indicator, failure));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        }
    }

    private static void finish(Task task, ProgressIndicator indicator, Throwable error) {
        try {
            if (error instanceof ProcessCanceledException || (error == null && indicator.isCanceled()))
                task.onCancel();
            else if (error != null)
                task.onThrowable(error);
            else
                task.onSuccess();
        } finally {
            task.onFinished();
        }
    }

    private void runWithIndicator(ProgressIndicator indicator, Consumer<ProgressIndicator> work) {
        ProgressIndicator previous = mCurrentIndicator.get();
        mCurrentIndicator.set(indicator);
        indicator.start();
        try {
            work.accept(indicator);
        } finally {
            indicator.stop();
            if (previous == null)
                mCurrentIndicator.remove();
            else
                mCurrentIndicator.set(previous);
        }
    }

    /**
     * Off the Swing thread the work runs on the calling thread. On the Swing thread it runs on a
     * pooled thread while a secondary loop keeps dispatching events (so the work may use
     * invokeAndWait), with a progress window unless headless.
     */
    private void runSynchronously(String title, boolean canBeCanceled, ProgressIndicator indicator, Consumer<ProgressIndicator> work) {
        if (!SwingUtilities.isEventDispatchThread()) {
            runWithIndicator(indicator, work);
            return;
        }
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Throwable[] error = new Throwable[1];
        synchronized (mLock) {
            mRunningTasks++;
        }
        mPool.execute(() -> {
            try {
                runWithIndicator(indicator, work);
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                synchronized (mLock) {
                    mRunningTasks--;
                    mLock.notifyAll();
                }
                SwingUtilities.invokeLater(loop::exit);
            }
        });
        JDialog window = GraphicsEnvironment.isHeadless() ? null : createProgressWindow(title, canBeCanceled, indicator);
        loop.enter();
        if (window != null)
            window.dispose();
        if (error[0] instanceof RuntimeException runtimeException)
            throw runtimeException;
        if (error[0] instanceof Error e)
            throw e;
        if (error[0] != null)
            throw new RuntimeException(error[0]);
    }

    private static JDialog createProgressWindow(String title, boolean canBeCanceled, ProgressIndicator indicator) {
        // Not modal, so other windows keep taking input while it shows, unlike the platform's
        // modal progress dialog.
        JDialog window = new JDialog((java.awt.Frame) null, title, false);
        JLabel text = new JLabel(" ");
        JLabel text2 = new JLabel(" ");
        JProgressBar bar = new JProgressBar(0, 1000);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(text, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(text2, BorderLayout.SOUTH);
        window.getContentPane().add(panel, BorderLayout.CENTER);
        if (canBeCanceled) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> indicator.cancel());
            window.getContentPane().add(cancel, BorderLayout.EAST);
        }
        Timer timer = new Timer(100, e -> {
            text.setText(indicator.getText() == null || indicator.getText().isEmpty() ? " " : indicator.getText());
            text2.setText(indicator.getText2() == null || indicator.getText2().isEmpty() ? " " : indicator.getText2());
            bar.setIndeterminate(indicator.isIndeterminate());
            bar.setValue((int) (indicator.getFraction() * 1000));
        });
        timer.start();
        window.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                timer.stop();
            }
        });
        window.setSize(420, 110);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        return window;
    }

    private static void flushSwingThread() throws InterruptedException {
        try {
            SwingUtilities.invokeAndWait(() -> { });
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
