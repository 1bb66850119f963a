// Stand-in for the IntelliJ platform: the main window of a project.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    StatusBar getStatusBar();

    Project getProject();
}
