/*
 * Base for merge actions that differ only in which repository object is merged from.
 * actionPerformed saves open documents, asks MultipleWorkspaceSelection for a workspace, and lets
 * the subclass pick the source object in selectObject. It then builds a MergeController from both
 * and shows a MergeDialog. Any step can stop the action by returning null. The finally block
 * refreshes Plastic status for the whole project on every exit path, including cancels and errors.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.zenbevio.versioncontrol.core.merge.MergeController;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.ui.MergeDialog;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class ActionMerge extends AnAction
{
	@NotNull
	@Override
	public ActionUpdateThread getActionUpdateThread()
	{
		return ActionUpdateThread.BGT;
	}


	@Override
	public void update( @NotNull final AnActionEvent event )
	{
		super.update( event );
		Project project = event.getData( CommonDataKeys.PROJECT );

		if ( project == null )
		{
			event.getPresentation().setEnabled( false );
			return;
		}

		// Visible when the VCS has bound modules but enabled only when it is switched on, so a
		// bound but disabled VCS shows the action greyed out.
		event.getPresentation().setVisible( PlasticVcs.getInstance( project ).hasBoundModules() );
		event.getPresentation().setEnabled( PlasticVcs.getInstance( project ).isEnabled() );
	}

	public void actionPerformed( @NotNull final AnActionEvent e )
	{
		final Project project = e.getData( PlatformDataKeys.PROJECT );

		if ( project == null )
			return;

		try
		{
			// Saving first lets the merge see unsaved editor changes on disk.
			saveDocuments();

			WorkspaceInfo selectedWorkspaceInfo = MultipleWorkspaceSelection.getValidWorkspace( project );
			if ( selectedWorkspaceInfo == null )
				return;

			RepositoryObject selected = selectObject( project, selectedWorkspaceInfo );
			if ( selected == null )
				return;

			MergeController controller;
			try
			{
				// An IOException here gets its own error dialog and return, and the finally block
				// still runs.
				controller = new MergeController( selected, selectedWorkspaceInfo );
			}
			catch ( IOException e1 )
			{
				Messages.showErrorDialog( project,
								e1.getMessage(),
								Localization.bind( "merge.title" ) );
				return;
			}

			final MergeDialog mergeDialog = new MergeDialog( project, controller );
			mergeDialog.show();
		}

		catch ( VcsException ex )
		{
			AbstractVcsHelper.getInstance( project ).showError( ex,
							Localization.bind( "merge.title" ) );
		}

		finally
		{
			// Runs even after a cancel or error: cached fstat is discarded and every file is
			// marked dirty, so the IDE reloads status after the merge.
			refreshProject( project );
		}
	}

	/**
	 * Returns the object to merge from, or null when the user cancels, which ends actionPerformed
	 * without a merge.
	 */
	protected abstract RepositoryObject selectObject( Project project,
	                                                  final WorkspaceInfo selectedWorkspaceInfo );

	// ================================================================================

	/**
	 * Saves all open documents inside a write action.
	 */
	private void saveDocuments()
	{
		// runWriteAction holds the application write lock while the documents are saved.
		ApplicationManager.getApplication().runWriteAction(
						new Runnable()
						{
							@Override
							public void run()
							{
								FileDocumentManager.getInstance().saveAllDocuments();
							}
						}
		);
	}


	private void refreshProject( Project project )
	{
		PlasticFile.invalidateFstat( project );
		VcsDirtyScopeManager.getInstance( project ).markEverythingDirty();
	}
}
