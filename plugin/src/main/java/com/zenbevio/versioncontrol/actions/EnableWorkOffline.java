/*
 * Toggle for offline mode with inverted sense: it shows as selected while the project's Plastic
 * settings are disabled, and selecting it disables the Plastic VCS.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import org.jetbrains.annotations.NotNull;

public class EnableWorkOffline extends ToggleAction
{
  @Override
  public boolean isSelected(AnActionEvent e)
  {
    Project project = e.getData(PlatformDataKeys.PROJECT);
    // With no project the toggle reads as unselected, and setSelected below does nothing.
    return project != null && !PlasticSettings.getSettings(project).isEnabled();
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state)
  {
    Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project != null)
      PlasticVcs.getInstance(project).setEnabled(!state);
  }

  @NotNull
  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Runs the toggle's update on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT;
  }
}
