package com.zenbevio.versioncontrol.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.application.PlasticManager;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.CancelOperationException;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Superclass for all actions which act upon files and folders, such as "Add", "Checkin", etc.
 * The operation is only performed when all the selected files are under Plastic VCS.
 */
public abstract class ActionBaseFile extends AnAction
{
	private static final Logger LOG = Logger.getInstance( ActionBaseFile.class );

	/**
	 * Indicates the action is valid even if offline
	 */
	boolean mAllowOfflineOperation = false;


	@NotNull
	@Override
	public ActionUpdateThread getActionUpdateThread()
	{
		// BGT makes the platform call update() off the event dispatch thread, so isEnabled()
		// overrides may query file status without blocking the UI.
		return ActionUpdateThread.BGT;
	}


	/**
	 * Processes the selected files, provided they are all under Plastic VCS.
	 *
	 * @param event AnActionEvent
	 */
	public void actionPerformed( @NotNull AnActionEvent event )
	{
		Project project = getProject( event );
		VirtualFile[] vFiles = getVFiles( event );
		// Stop when any of the selected files is not under Plastic VCS
		if ( vFiles != null )
		{
			ProjectLevelVcsManager manager = ProjectLevelVcsManager.getInstance( project );
			// If any selected file is outside Plastic VCS the whole action is dropped; none of the
			// files is processed.
			if ( !manager.checkAllFilesAreUnder( PlasticVcs.getInstance( project ), vFiles ) )
				return;
		}

		// A null selection skips the check above and still reaches doProcessFiles, which only
		// checks for a workspace.
		processFiles( project, vFiles );
	}

	/**
	 * Updates the enabled status of the action based on the
	 * currently selected elements.
	 *
	 * @param event the action event containing the selection context.
	 */
	@Override
	public void update( @NotNull AnActionEvent event )
	{
		event.getPresentation().setEnabled( isEnabled( event ) );
	}

	/**
	 * Processes a set of files when the action is invoked.
	 *
	 * @param project the VCS-enabled project to which the files belong.
	 * @param files   the files on which the action should be performed.
	 */
	public void processFiles( @NotNull final Project project,
	                          @Nullable final VirtualFile[] files )
	{
		// The work is queued on the event dispatch thread, so actionPerformed returns before any
		// file is processed.
		ApplicationManager.getApplication().invokeLater( () -> doProcessFiles( project, files ) );
	}

	/**
	 * Receives a non-empty array. Files added to filesToRefresh are reloaded from disk afterwards.
	 * Throwing CancelOperationException stops the action with no error shown.
	 */
	protected abstract void performAction( @NotNull VirtualFile[] files,
	                                       @NotNull Project project,
	                                       @NotNull List<VirtualFile> filesToRefresh )
					throws VcsException;

	/**
	 * Checks if the action is available for the specified action event.
	 */
	protected boolean isEnabled( @NotNull AnActionEvent event )
	{
		// By default the action is always enabled; subclasses narrow this.
		return true;
	}

	protected static void log( @NonNls String msg )
	{
		LOG.debug( msg );
	}

	// ================================================================================

	private void doProcessFiles( @NotNull final Project project,
	                             @Nullable final VirtualFile[] files )
	{
		// Unsaved editor changes are written first so the operation sees the same content as the
		// editor.
		FileDocumentManager.getInstance().saveAllDocuments();

		final List<VirtualFile> filesToRefresh = new ArrayList<>();

		try
		{
			// Checked before the empty-selection test, so a project without a workspace reports an
			// error even when nothing is selected.
			if ( PlasticManager.getInstance( project ).getWorkspacesForProject().isEmpty() )
				throw new VcsException( Localization.bind( "error.noworkspaceforaction" ) );

			if ( files != null && files.length > 0 )
			{
				performAction( files, project, filesToRefresh );
				// Only the files the subclass collected are refreshed from disk, but every
				// selected file is marked dirty below.
				LocalFileSystem.getInstance().refreshFiles( filesToRefresh );

				refreshStatuses( files, project );
			}
		}
		// used only to stop the processing when the operation is canceled
		catch ( CancelOperationException ignored )
		{
		}
		catch ( VcsException ex )
		{
			AbstractVcsHelper.getInstance( project ).showError( ex,
							Localization.bind( "dialog.title.plastic" ) );
		}
	}

	protected static Project getProject( AnActionEvent event )
	{
		return event.getData( PlatformDataKeys.PROJECT );
	}

	protected void refreshStatuses( VirtualFile[] files, Project project )
	{
		for ( VirtualFile file : files )
		{
			PlasticFile.setDirty( project, file );
		}
	}

	private VirtualFile[] getVFiles( AnActionEvent event )
	{
		return event.getData( PlatformDataKeys.VIRTUAL_FILE_ARRAY );
	}
}
