/*
 * Provides the Plastic settings page. The title comes from the VCS key name, and createComponent
 * builds a VcsConfigurationPanel and loads the saved settings into it. isModified, apply and reset
 * all delegate to that panel, so they rely on createComponent having run first. apply saves the
 * panel's values and reset reloads them.
 */
package com.zenbevio.versioncontrol.application.configuration;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsKey;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.ui.VcsConfigurationPanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public class PlasticConfigurable implements Configurable
{
  private VcsConfigurationPanel mPanel = null;
  private final Project mProject;

  public PlasticConfigurable(Project project)
  {
    mProject = project;
  }

  @Nls
  @Override
  public String getDisplayName()
  {
    VcsKey key = PlasticVcs.getKey();
    return key.getName();
  }

  @Override
  public String getHelpTopic()
  {
    return "project.propVCSSupport.VCSs.Plastic";
  }

  @Override
  public Icon getIcon()
  {
    // No icon is supplied, so the settings page shows none.
    return null;
  }

  @Override
  public @Nullable JComponent createComponent()
  {
    mPanel = new VcsConfigurationPanel(mProject);
    mPanel.loadSettings();
    return mPanel.getPanel();
  }

  @Override
  public boolean isModified()
  {
    return mPanel.isModified();
  }

  @Override
  public void apply()
  {
    mPanel.saveSettings();
  }

  @Override
  public void reset()
  {
    mPanel.loadSettings();
  }
}
