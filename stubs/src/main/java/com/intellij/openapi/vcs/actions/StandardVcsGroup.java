// Stand-in for the IntelliJ platform: a VCS menu group, shown only while its VCS is active in the project.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;

public abstract class StandardVcsGroup extends DefaultActionGroup {
  public abstract AbstractVcs getVcs(Project project);

  public String getVcsName(Project project) {
    AbstractVcs vcs = getVcs(project);
    return vcs == null ? null : vcs.getName();
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getData(CommonDataKeys.PROJECT);
    String name = project == null ? null : getVcsName(project);
    boolean visible = name != null && ProjectLevelVcsManager.getInstance(project).checkVcsIsActive(name);
    e.getPresentation().setVisible(visible);
    e.getPresentation().setEnabled(visible);
  }
}
