// Stand-in for the IntelliJ platform: an old-style event for a copied file.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  private final VirtualFile myOriginalFile;

  public VirtualFileCopyEvent(Object requestor, VirtualFile original, VirtualFile created) {
    super(requestor, created, created.getParent(), false);
    myOriginalFile = original;
  }

  public VirtualFile getOriginalFile() { return myOriginalFile; }
}
