// Stand-in for the IntelliJ platform: saves documents and refreshes the files the IDE knows.
package com.intellij.ide;

import com.intellij.openapi.vfs.VirtualFileManager;

public class SaveAndSyncHandler {
  private static final SaveAndSyncHandler ourInstance = new SaveAndSyncHandler();

  public static SaveAndSyncHandler getInstance() { return ourInstance; }

  public void refreshOpenFiles() { VirtualFileManager.getInstance().syncRefresh(); }
}
