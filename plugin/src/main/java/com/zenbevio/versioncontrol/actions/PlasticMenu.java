/*
 * Ties the standard VCS action group to Plastic, returning the project's PlasticVcs instance and
 * the name held by its static key.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.actions.StandardVcsGroup;
import com.zenbevio.versioncontrol.application.PlasticVcs;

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
