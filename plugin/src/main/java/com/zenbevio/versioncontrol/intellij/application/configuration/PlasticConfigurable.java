/*
 * Settings page for the version control plugin: createComponent builds a VcsConfigurationPanel for
 * the project, loads the stored settings into it and hands its Swing component to the IDE. The
 * other callbacks pass change detection, saving and reloading to that same panel.
 */
package com.zenbevio.versioncontrol.intellij.application.configuration;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.ui.VcsConfigurationPanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

public class PlasticConfigurable implements Configurable
{
	/**
	 * Null until createComponent runs, so isModified, apply and reset need that call to come
	 * first.
	 */
	private VcsConfigurationPanel mPanel;
	private final Project mProject;

	public PlasticConfigurable(Project project)
	{
		this.mProject = project;
	}

	@Nls
	@Override
	public String getDisplayName()
	{
		return PlasticVcs.getKey().getName();
	}

	@Override
	public String getHelpTopic()
	{
		return "project.propVCSSupport.VCSs.Plastic";
	}

	public Icon getIcon()
	{
		return null;
	}

	@Override
	public JComponent createComponent()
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
