// Stand-in for the IntelliJ platform: an old-style event for a copied file.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  public VirtualFileCopyEvent(Object requestor, VirtualFile created) { super(requestor, created, created.getParent(), false); }
}
