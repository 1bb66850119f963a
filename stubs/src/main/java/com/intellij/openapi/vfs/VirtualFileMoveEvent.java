// Stand-in for the IntelliJ platform: an old-style event for a file moved to another folder.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  private final VirtualFile myOldParent;
  private final VirtualFile myNewParent;

  public VirtualFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent) {
    super(requestor, file, newParent, false);
    myOldParent = oldParent;
    myNewParent = newParent;
  }

  public VirtualFile getOldParent() { return myOldParent; }

  public VirtualFile getNewParent() { return myNewParent; }
}
