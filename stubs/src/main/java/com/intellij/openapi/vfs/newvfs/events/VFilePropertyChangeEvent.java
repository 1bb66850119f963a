// Stand-in for the IntelliJ platform: a property of a file changed: its name (a rename) or whether it is writable.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;
  private final String myOldPath;

  public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue, Object newValue, boolean isFromRefresh) {
    super(requestor, isFromRefresh);
    myFile = file;
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
    myOldPath = file.getPath();
  }

  @Override
  public VirtualFile getFile() { return myFile; }

  public String getPropertyName() { return myPropertyName; }

  public Object getOldValue() { return myOldValue; }

  public Object getNewValue() { return myNewValue; }

  public String getOldPath() { return myOldPath; }

  public String getNewPath() {
    if (!VirtualFile.PROP_NAME.equals(myPropertyName)) return myOldPath;
    return myOldPath.substring(0, myOldPath.lastIndexOf('/') + 1) + myNewValue;
  }

  @Override
  public String getPath() { return myOldPath; }
}
