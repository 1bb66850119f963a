/*
 * Base for project-level actions: hidden when the event has no project, otherwise visible while
 * the plugin's VCS is active and enabled while it is enabled.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.application.PlasticVcs;

import org.jetbrains.annotations.NotNull;

public abstract class ActionBase extends AnAction {
  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Runs update on a background thread, so the VCS state checks below do not block the UI
    // thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(final AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    final Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) {
      presentation.setVisible(false);
      return;
    }
    presentation.setVisible(PlasticVcs.getInstance(project).isActive());
    presentation.setEnabled(PlasticVcs.getInstance(project).isEnabled());
  }
}
