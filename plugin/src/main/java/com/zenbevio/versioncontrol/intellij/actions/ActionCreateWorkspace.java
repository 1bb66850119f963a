/*
 * Offers workspace creation for a project that has no Plastic workspace yet. update shows and
 * enables the action only in that case. actionPerformed opens a CreateWorkspaceDialog prefilled
 * with the project name and base path. Once the user confirms, it reloads the workspaces and
 * switches the VCS on, and any PlasticException raised along the way is shown in the IDE's VCS
 * error dialog.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.zenbevio.versioncontrol.intellij.application.PlasticManager;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.CreateWorkspaceDialog;

public class ActionCreateWorkspace extends ActionBase
{
	private static final Logger LOG = Logger.getInstance( ActionCreateWorkspace.class );


	@Override
	public void update( AnActionEvent event )
	{
		super.update( event );

		// Without a project there are no workspaces to look up, so the action is disabled.
		Project project = event.getData( CommonDataKeys.PROJECT );
		if ( project == null )
		{
			event.getPresentation().setEnabled( false );
			return;
		}

		// Display only when the project has no workspace yet
		boolean isNotUnderUvcs = PlasticManager.getInstance( project ).getWorkspacesForProject().isEmpty();
		// Visibility and enablement follow the same test, so the action disappears once the
		// project has a workspace.
		event.getPresentation().setVisible( isNotUnderUvcs );
		event.getPresentation().setEnabled( isNotUnderUvcs );
	}

	public void actionPerformed( AnActionEvent event )
	{
		Project project = event.getData( PlatformDataKeys.PROJECT );

		if ( project == null )
			return;

		try
		{

			CreateWorkspaceDialog dialog = new CreateWorkspaceDialog( project );
			dialog.setWorkspaceName( project.getName() );

			// The default project is the IDE's template project rather than one on disk, so no
			// path is prefilled for it.
			if ( !project.isDefault() )
			{
				dialog.setWorkspacePath( project.getBasePath() );
			}

			dialog.setProjectUnderWorkspaceRestriction( true );

			dialog.show();
			// Cancelling the dialog ends the action with nothing reloaded or enabled.
			if ( !dialog.isOK() )
				return;

			PlasticVcs.getInstance( project ).reloadWorkspaces();
			//force start as once we have created a workspace is because we want the plugin to start
			PlasticVcs.getInstance( project ).setEnabled( true );

			if ( PlasticVcs.getInstance( project ).isEnabled() )
				Messages.showInfoMessage( project,
								Localization.bind( "can.start.work" ),
								Localization.bind( "dialog.title.plastic" ) );
		}

		catch ( PlasticException ex )
		{
			LOG.debug( ex.getMessage() );
			// The PlasticException is wrapped in a VcsException so the standard VCS error dialog
			// can show it.
			AbstractVcsHelper.getInstance( project ).showError( new VcsException( ex ),
							Localization.bind( "dialog.title.plastic" ) );
		}
	}
}
