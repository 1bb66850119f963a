/*
 * Merge action whose source is a branch: it shows a branch selector filled from the selected
 * workspace's branches and returns the chosen branch, or null if the dialog is cancelled.
 */
package com.zenbevio.versioncontrol.actions;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.ui.AsyncTableLoader;
import com.zenbevio.versioncontrol.ui.BranchSelectorDialog;

public class ActionMergeBranch extends ActionMerge
{
  @Override
  protected RepositoryObject selectObject(Project project, final WorkspaceInfo selectedWorkspaceInfo)
  {
    BranchSelectorDialog dialog = new BranchSelectorDialog(project);
    // The dialog gets a callback rather than a list, so QueryCommands.GetBranches runs only when
    // the table loader calls getObjects.
    dialog.setBranches(new AsyncTableLoader.Calculator<BranchInfo>()
    {
      @Override
      public BranchInfo[] getObjects() throws PlasticException
      {
        return QueryCommands.GetBranches(selectedWorkspaceInfo);
      }
    });
    dialog.show();
    if (!dialog.isOK())
      return null;

    return dialog.getSelectedBranchInfo();
  }
}
