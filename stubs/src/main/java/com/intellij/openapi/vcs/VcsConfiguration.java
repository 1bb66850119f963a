// Stand-in for the IntelliJ platform: the project's VCS settings.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public class VcsConfiguration {
  public enum StandardConfirmation { ADD, REMOVE }

  public boolean ADD_EXTERNAL_FILES_SILENTLY = false;

  public static VcsConfiguration getInstance(Project project) { return project.getService(VcsConfiguration.class); }
}
