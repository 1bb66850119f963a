/*
 * Supplies the standard VCS menu group with the PlasticVcs instance of a project and the name from
 * its key, which ties the group to this VCS.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.actions.StandardVcsGroup;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;

public final class PlasticMenu extends StandardVcsGroup
{
    @Override
    public AbstractVcs getVcs(Project project)
    {
        return PlasticVcs.getInstance(project);
    }

    @Override
    public String getVcsName(Project project)
    {
        return PlasticVcs.getKey().getName();
    }
}
