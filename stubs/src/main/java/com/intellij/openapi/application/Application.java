// Stand-in for the IntelliJ platform: the application: EDT and pooled threads, read/write actions, message bus, application services.
package com.intellij.openapi.application;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.components.ComponentStore;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import javax.swing.SwingUtilities;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application {
  private static final Logger LOG = Logger.getInstance(Application.class);
  private final MessageBus myMessageBus = new MessageBus(null);
  private final Object myWriteLock = new Object();
  private final Map<Class<?>, Object> myServices = new LinkedHashMap<>();
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });
  private int myPendingTasks;

  Application() {}

  public MessageBus getMessageBus() { return myMessageBus; }

  public boolean isDispatchThread() { return SwingUtilities.isEventDispatchThread(); }

  /** True when the JVM runs with -Didea.is.unit.test=true. */
  public boolean isUnitTestMode() { return Boolean.getBoolean("idea.is.unit.test"); }

  public void invokeLater(Runnable runnable) {
    taskStarted();
    SwingUtilities.invokeLater(() -> runTracked(runnable));
  }

  /**
   * The modality state is ignored; the platform holds such a runnable back while a modal dialog
   * stronger than that state is open.
   */
  public void invokeLater(Runnable runnable, ModalityState state) { invokeLater(runnable); }

  public void invokeAndWait(Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException re) throw re;
      if (e.getCause() instanceof Error err) throw err;
      throw new RuntimeException(e.getCause());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  public void invokeAndWait(Runnable runnable, ModalityState state) { invokeAndWait(runnable); }

  public Future<?> executeOnPooledThread(Runnable runnable) {
    taskStarted();
    return myPool.submit(() -> runTracked(runnable));
  }

  public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
    taskStarted();
    return myPool.submit(() -> {
      try {
        return callable.call();
      }
      finally {
        taskFinished();
      }
    });
  }

  /**
   * Runs without any lock; the platform's read action takes the read lock, so it waits for a
   * running write action.
   */
  public void runReadAction(Runnable runnable) { runnable.run(); }

  public <T> T runReadAction(Computable<T> computable) { return computable.compute(); }

  /**
   * Any thread may enter and read actions go on alongside it; the platform requires the event
   * dispatch thread for a write action and excludes read actions while it runs.
   */
  public void runWriteAction(Runnable runnable) {
    synchronized (myWriteLock) {
      runnable.run();
    }
  }

  public <T> T runWriteAction(Computable<T> computable) {
    synchronized (myWriteLock) {
      return computable.compute();
    }
  }

  /** Application-level services from the plug-in descriptors, created once. */
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    synchronized (myServices) {
      Object service = myServices.get(serviceClass);
      if (service == null) {
        service = PluginManagerCore.createService(serviceClass, false, null);
        if (service == null) return null;
        myServices.put(serviceClass, service);
        ComponentStore.load(service, stateFolder());
      }
      return (T) service;
    }
  }

  /** Stand-in only: writes the state of the application services under the config folder. */
  public void saveSettings() {
    synchronized (myServices) {
      ComponentStore.save(myServices.values(), stateFolder());
    }
  }

  private static File stateFolder() { return new File(PathManager.getConfigPath(), "options"); }

  /** Stand-in only: blocks until every pooled task and every invokeLater runnable posted so far (and those they post) has run. */
  public void waitForPooledTasks() {
    synchronized (this) {
      while (myPendingTasks > 0) {
        try {
          wait();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  private synchronized void taskStarted() { myPendingTasks++; }

  private synchronized void taskFinished() {
    myPendingTasks--;
    notifyAll();
  }

  private void runTracked(Runnable runnable) {
    try {
      runnable.run();
    }
    catch (RuntimeException | Error e) {
      LOG.error(e);
      throw e;
    }
    finally {
      taskFinished();
    }
  }
}
