// Stand-in for the IntelliJ platform: repaints file statuses; the stand-in has nothing to repaint.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public class FileStatusManager {
  public static FileStatusManager getInstance(Project project) { return project.getService(FileStatusManager.class); }

  public void fileStatusesChanged() {}
}
