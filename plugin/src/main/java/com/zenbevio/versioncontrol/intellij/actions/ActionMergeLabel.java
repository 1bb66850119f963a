/*
 * Merges from a label. selectObject shows a LabelSelectorDialog listing the workspace's labels and
 * returns the chosen LabelInfo. When the dialog is cancelled it returns null, so ActionMerge
 * stops.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.intellij.ui.AsyncTableLoader;
import com.zenbevio.versioncontrol.intellij.ui.LabelSelectorDialog;

public class ActionMergeLabel extends ActionMerge
{
	@Override
	protected RepositoryObject selectObject( Project project,
	                                         final WorkspaceInfo selectedWorkspaceInfo )
	{
		LabelSelectorDialog dialog = new LabelSelectorDialog( project );

		// The label query is passed as a callback, so it runs when the dialog's loader calls
		// getObjects rather than here, and any PlasticException it throws goes to that loader.
		dialog.setLabels(
						new AsyncTableLoader.Calculator<LabelInfo>()
						{
							@Override
							public LabelInfo[] getObjects() throws PlasticException
							{
								return QueryCommands.GetLabels( selectedWorkspaceInfo );
							}
						}
		);

		dialog.show();
		if ( !dialog.isOK() )
			return null;

		return dialog.getSelectedLabelInfo();
	}
}
