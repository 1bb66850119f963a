// Stand-in for the IntelliJ platform: an old-style event for a changed file property.
package com.intellij.openapi.vfs;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  public VirtualFilePropertyEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue, Object newValue) {
    super(requestor, file, file.getParent(), false);
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public String getPropertyName() { return myPropertyName; }

  public Object getOldValue() { return myOldValue; }

  public Object getNewValue() { return myNewValue; }
}
