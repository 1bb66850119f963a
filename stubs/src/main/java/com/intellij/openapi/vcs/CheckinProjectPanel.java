// Stand-in for the IntelliJ platform: the commit dialog's panel, handed to check-in options.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public interface CheckinProjectPanel {
  Project getProject();
}
