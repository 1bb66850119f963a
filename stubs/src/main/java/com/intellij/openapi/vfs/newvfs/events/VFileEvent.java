// Stand-in for the IntelliJ platform: a change in the virtual file system, as given to AsyncFileListener.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
  private final Object myRequestor;
  private final boolean myIsFromRefresh;

  protected VFileEvent(Object requestor, boolean isFromRefresh) {
    myRequestor = requestor;
    myIsFromRefresh = isFromRefresh;
  }

  /** True when the change was found on disk by a refresh, false when made through the VFS. */
  public boolean isFromRefresh() { return myIsFromRefresh; }

  public Object getRequestor() { return myRequestor; }

  public abstract VirtualFile getFile();

  public abstract String getPath();

  @Override
  public String toString() { return getClass().getSimpleName() + "[" + getPath() + (myIsFromRefresh ? ", refresh]" : "]"); }
}
