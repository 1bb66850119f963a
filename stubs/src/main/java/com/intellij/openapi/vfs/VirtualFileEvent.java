// Stand-in for the IntelliJ platform: an old-style VFS event.
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
  private final VirtualFile myFile;
  private final VirtualFile myParent;
  private final boolean myFromRefresh;

  public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent, boolean isFromRefresh) {
    super(requestor == null ? file : requestor);
    myFile = file;
    myParent = parent;
    myFromRefresh = isFromRefresh;
  }

  public VirtualFile getFile() { return myFile; }

  public VirtualFile getParent() { return myParent; }

  public Object getRequestor() { return getSource(); }

  public boolean isFromRefresh() { return myFromRefresh; }
}
