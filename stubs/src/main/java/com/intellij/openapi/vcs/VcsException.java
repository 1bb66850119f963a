// Stand-in for the IntelliJ platform: an error of a VCS operation.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public class VcsException extends Exception {
  private VirtualFile myVirtualFile;
  private boolean myIsWarning;

  public VcsException(String message) { super(message); }

  public VcsException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }

  public VcsException(String message, Throwable cause) { super(message, cause); }

  public VcsException setIsWarning(boolean warning) {
    myIsWarning = warning;
    return this;
  }

  public boolean isWarning() { return myIsWarning; }

  public void setVirtualFile(VirtualFile file) { myVirtualFile = file; }

  public VirtualFile getVirtualFile() { return myVirtualFile; }
}
