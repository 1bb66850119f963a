/*
 * A toggle action whose selected state means that the Plastic integration is disabled for the
 * current project, that is, working offline.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticSettings;

import org.jetbrains.annotations.NotNull;

public class EnableWorkOffline extends ToggleAction
{
    public boolean isSelected(AnActionEvent e)
    {
        Project project = e.getData(PlatformDataKeys.PROJECT);
        // Without a project the toggle shows as unselected.
        return project != null && !PlasticSettings.getSettings(project).isEnabled();
    }

    public void setSelected(AnActionEvent e, boolean state)
    {
        Project project = e.getData(PlatformDataKeys.PROJECT);
        if (project != null)
        {
            // Selecting the toggle disables the VCS and clearing it enables it; without a project
            // nothing happens.
            PlasticVcs.getInstance(project).setEnabled(!state);
        }
    }

    @Override
    public @NotNull
    ActionUpdateThread getActionUpdateThread() {
        // BGT lets the platform call isSelected on a background thread.
        return ActionUpdateThread.BGT;
    }
}
