// Stand-in for the IntelliJ platform: a file or folder was moved to another folder.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileMoveEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final VirtualFile myOldParent;
  private final VirtualFile myNewParent;
  private final String myOldPath;
  private final String myNewPath;

  public VFileMoveEvent(Object requestor, VirtualFile file, VirtualFile newParent) {
    super(requestor, false);
    myFile = file;
    myOldParent = file.getParent();
    myNewParent = newParent;
    myOldPath = file.getPath();
    myNewPath = newParent.getPath() + "/" + file.getName();
  }

  @Override
  public VirtualFile getFile() { return myFile; }

  public VirtualFile getOldParent() { return myOldParent; }

  public VirtualFile getNewParent() { return myNewParent; }

  public String getOldPath() { return myOldPath; }

  public String getNewPath() { return myNewPath; }

  @Override
  public String getPath() { return myOldPath; }
}
