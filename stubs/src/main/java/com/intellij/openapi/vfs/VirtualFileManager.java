// Stand-in for the IntelliJ platform: the VFS listeners, and the delivery of every batch of VFS events to them.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualFileManager {
  private static final VirtualFileManager ourInstance = new VirtualFileManager();
  private final List<AsyncFileListener> myAsyncListeners = new CopyOnWriteArrayList<>();
  private final List<VirtualFileListener> myListeners = new CopyOnWriteArrayList<>();
  // Held while a change is made on disk and in the VFS's record, and while a refresh compares the two; no listener runs under it.
  final Object myChangeLock = new Object();

  public static VirtualFileManager getInstance() { return ourInstance; }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(url.substring("file://".length())) : null;
  }

  /** Refreshes every known file on a pooled thread, then runs postAction on the Swing thread. */
  public long asyncRefresh(Runnable postAction) {
    LocalFileSystem.getInstance().refreshAll(true, postAction);
    // This stub always returns 0, where the platform returns the id of the refresh session it
    // started.
    return 0;
  }

  public void syncRefresh() { LocalFileSystem.getInstance().refreshAll(false, null); }

  public void refreshWithoutFileWatcher(boolean asynchronous) { LocalFileSystem.getInstance().refreshAll(asynchronous, null); }

  public void addAsyncFileListener(AsyncFileListener listener, Disposable parentDisposable) {
    myAsyncListeners.add(listener);
    Disposer.register(parentDisposable, () -> myAsyncListeners.remove(listener));
  }

  public void addVirtualFileListener(VirtualFileListener listener) { myListeners.add(listener); }

  public void addVirtualFileListener(VirtualFileListener listener, Disposable parentDisposable) {
    addVirtualFileListener(listener);
    Disposer.register(parentDisposable, () -> removeVirtualFileListener(listener));
  }

  public void removeVirtualFileListener(VirtualFileListener listener) { myListeners.remove(listener); }

  interface VfsChange {
    void apply() throws IOException;
  }

  /** prepareChange and beforeVfsChange, the old-style before-events, the change itself, the after-events, afterVfsChange. */
  void fireEvents(List<? extends VFileEvent> events, VfsChange change) throws IOException {
    if (events.isEmpty()) {
      apply(change);
      return;
    }
    List<? extends VFileEvent> unmodifiable = Collections.unmodifiableList(new ArrayList<>(events));
    List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
    for (AsyncFileListener listener : myAsyncListeners) {
      AsyncFileListener.ChangeApplier applier = listener.prepareChange(unmodifiable);
      if (applier != null) appliers.add(applier);
    }
    for (AsyncFileListener.ChangeApplier applier : appliers) applier.beforeVfsChange();
    for (VFileEvent event : events) {
      for (VirtualFileListener l : myListeners) before(l, event);
    }
    apply(change);
    for (VFileEvent event : events) {
      for (VirtualFileListener l : myListeners) after(l, event);
    }
    for (AsyncFileListener.ChangeApplier applier : appliers) applier.afterVfsChange();
  }

  private void apply(VfsChange change) throws IOException {
    synchronized (myChangeLock) {
      change.apply();
    }
  }

  private static void before(VirtualFileListener l, VFileEvent event) {
    if (event instanceof VFileContentChangeEvent) l.beforeContentsChange(new VirtualFileEvent(event.getRequestor(), event.getFile(), event.getFile().getParent(), event.isFromRefresh()));
    else if (event instanceof VFileDeleteEvent) l.beforeFileDeletion(new VirtualFileEvent(event.getRequestor(), event.getFile(), event.getFile().getParent(), event.isFromRefresh()));
    else if (event instanceof VFileMoveEvent m) l.beforeFileMovement(new VirtualFileMoveEvent(m.getRequestor(), m.getFile(), m.getOldParent(), m.getNewParent()));
    else if (event instanceof VFilePropertyChangeEvent p) l.beforePropertyChange(new VirtualFilePropertyEvent(p.getRequestor(), p.getFile(), p.getPropertyName(), p.getOldValue(), p.getNewValue()));
  }

  /**
   * No copy event is handled here, so listeners never get fileCopied from this stub, while the
   * platform calls fileCopied when a file is copied.
   */
  private static void after(VirtualFileListener l, VFileEvent event) {
    if (event instanceof VFileContentChangeEvent) l.contentsChanged(new VirtualFileEvent(event.getRequestor(), event.getFile(), event.getFile().getParent(), event.isFromRefresh()));
    else if (event instanceof VFileCreateEvent c) {
      if (c.getFile() != null) l.fileCreated(new VirtualFileEvent(c.getRequestor(), c.getFile(), c.getParent(), c.isFromRefresh()));
    }
    else if (event instanceof VFileDeleteEvent) l.fileDeleted(new VirtualFileEvent(event.getRequestor(), event.getFile(), null, event.isFromRefresh()));
    else if (event instanceof VFileMoveEvent m) l.fileMoved(new VirtualFileMoveEvent(m.getRequestor(), m.getFile(), m.getOldParent(), m.getNewParent()));
    else if (event instanceof VFilePropertyChangeEvent p) l.propertyChanged(new VirtualFilePropertyEvent(p.getRequestor(), p.getFile(), p.getPropertyName(), p.getOldValue(), p.getNewValue()));
  }
}
