/*
 * Checks out the selected files and the contents of selected folders. isEnabled turns the action
 * on when at least one selected item can be checked out. performAction, called by ActionBaseFile,
 * first collects the eligible files under a modal progress dialog with the fstat cache switched
 * on, then hands them to a CheckoutOperation. The collected files go into the refresh list that
 * ActionBaseFile passes in, so one list both drives the checkout and tells the base class which
 * files to refresh afterwards.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckoutOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checkout (files or a directory) out of source control.
 */
public class ActionEdit extends ActionBaseFile
{
	public ActionEdit()
	{
		// Sets the inherited flag that marks checkout as valid even when offline.
		mAllowOfflineOperation = true;
	}


	@Override
	protected void performAction( @NotNull VirtualFile[] vFiles,
	                              @NotNull Project project,
	                              @NotNull List<VirtualFile> filesToRefresh )
					throws VcsException
	{
		// collectingFiles fills filesToRefresh and returns it as an array, so a file is refreshed
		// exactly when it is sent for checkout.
		VirtualFile[] filesToCheckout = collectingFiles( vFiles, project, filesToRefresh );
		//if after collecting items, there are not filesToCheckout... we are done
		if ( filesToCheckout.length == 0 )
		{
			// Reached when, for example, every collected file has an fstat that forbids checkout;
			// nothing is sent and only a debug line is logged.
			log( String.format( "All input elements (%d) were discarded for the Checkout operation: %s",
							vFiles.length,
							VirtualFileExplorer.joinVirtualFilePaths( vFiles ) ) );
		}
		else
		{
			CheckoutOperation co = new CheckoutOperation( filesToCheckout );
			co.executeOrLog( project, true, false );
		}
	}

	@Override
	protected boolean isEnabled( @NotNull AnActionEvent event )
	{
		FStat fstat;
		VirtualFile[] files = event.getData( CommonDataKeys.VIRTUAL_FILE_ARRAY );

		// No selection means there is nothing to check out.
		if ( files == null )
		{
			return false;
		}

		// Returns on the first eligible item. Example: a selection holds a file whose fstat cannot
		// be read, an empty controlled folder and a file that allows checkout. The first is
		// skipped by the catch, the folder fails the child check, and the third returns true.
		for ( VirtualFile vf : files )
		{
			try
			{
				PlasticFile pf = PlasticFile.create( vf );
				fstat = pf.getFstat( event.getProject() );
			}

			catch ( Exception e )
			{
				// An item that cannot become a PlasticFile, or whose status cannot be read, is
				// ignored rather than disabling the whole action.
				continue;
			}

			if ( vf.isDirectory() )
			{
				if ( fstat.isControlled() &&
								vf.getChildren() != null &&
								vf.getChildren().length > 0 )
				{
					return true;
				}
			}
			else
			{
				if ( fstat.allowCheckout() )
				{
					return true;
				}
			}
		}

		return false;
	}

	// ================================================================================

	@NotNull
	private VirtualFile[] collectingFiles( @NotNull VirtualFile[] vFiles,
	                                       @NotNull Project project,
	                                       @NotNull final List<VirtualFile> filesToRefresh )
					throws VcsException
	{
		List<VcsException> collectingExceptions = new ArrayList<>();

		// Runs synchronously under a modal progress dialog that cannot be cancelled (the false
		// argument), so the method continues only after collection finishes.
		ProgressManager.getInstance().runProcessWithProgressSynchronously(
						new Runnable()
						{
							@Override
							public void run()
							{
								PlasticProgressIndicator.setText( Localization.bind( "collecting.items.edit" ) );
								try
								{
									// The fstat cache stays enabled while the items are collected
									FStat.enabledCache( project, ActionUtils.getBasePath( vFiles ) );

									VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources( vFiles );

									filesToPreProcess = ActionUtils.getResourcesWithoutDirectories( filesToPreProcess );

									PlasticFile[] plasticFiles = new PlasticFile[filesToPreProcess.length];

									for ( int i = 0 ; i < filesToPreProcess.length ; i++ )
									{
										plasticFiles[i] = PlasticFile.create( filesToPreProcess[i] );

										if ( plasticFiles[i].getFstat( project ).allowCheckout() )
											filesToRefresh.add( filesToPreProcess[i] );
									}
								}
								catch ( VcsException ex )
								{
									// Runnable.run cannot throw a checked exception, so the
									// failure is stored here and rethrown after the progress
									// dialog closes.
									collectingExceptions.add( ex );
								}
								finally
								{
									// Turning the cache off in finally keeps it from staying on
									// after a failure.
									FStat.disabledCache();
								}
							}
						},
						Localization.bind( "collecting.items" ),
						false,
						project );

		if ( !collectingExceptions.isEmpty() )
		{
			// At most one exception can be stored, since the catch ends the run, and it is
			// rethrown to ActionBaseFile, which shows it.
			throw collectingExceptions.get( 0 );
		}

		return filesToRefresh.toArray( new VirtualFile[0] );
	}
}
