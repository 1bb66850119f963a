/*
 * Merges from a branch. selectObject shows a BranchSelectorDialog listing the workspace's branches
 * and returns the chosen BranchInfo. When the dialog is cancelled it returns null, so ActionMerge
 * stops.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.intellij.ui.AsyncTableLoader;
import com.zenbevio.versioncontrol.intellij.ui.BranchSelectorDialog;

public class ActionMergeBranch extends ActionMerge
{
	@Override
	protected RepositoryObject selectObject( Project project,
	                                         final WorkspaceInfo selectedWorkspaceInfo )
	{
		BranchSelectorDialog dialog = new BranchSelectorDialog( project );

		// The branch query is passed as a callback, so it runs when the dialog's loader calls
		// getObjects rather than here, and any PlasticException it throws goes to that loader.
		dialog.setBranches(
						new AsyncTableLoader.Calculator<BranchInfo>()
						{
							@Override
							public BranchInfo[] getObjects() throws PlasticException
							{
								return QueryCommands.GetBranches( selectedWorkspaceInfo );
							}
						}
		);

		dialog.show();
		if ( !dialog.isOK() )
			return null;

		return dialog.getSelectedBranchInfo();
	}
}
