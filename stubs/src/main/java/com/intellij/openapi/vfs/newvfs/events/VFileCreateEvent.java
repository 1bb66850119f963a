// Stand-in for the IntelliJ platform: a file or folder was created; getFile() is null until it exists.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;
  private final boolean myDirectory;

  public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory, boolean isFromRefresh) {
    super(requestor, isFromRefresh);
    myParent = parent;
    myChildName = childName;
    myDirectory = isDirectory;
  }

  public VirtualFile getParent() { return myParent; }

  public String getChildName() { return myChildName; }

  public boolean isDirectory() { return myDirectory; }

  @Override
  public String getPath() { return myParent.getPath().endsWith("/") ? myParent.getPath() + myChildName : myParent.getPath() + "/" + myChildName; }

  /**
   * Looked up by path in the local file system; the platform asks the parent via findChild.
   */
  @Override
  public VirtualFile getFile() { return LocalFileSystem.getInstance().findFileByPath(getPath()); }
}
