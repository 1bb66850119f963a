/*
 * Merge action whose source is a label: it shows a label selector filled from the selected
 * workspace's labels and returns the chosen label, or null if the dialog is cancelled.
 */
package com.zenbevio.versioncontrol.actions;

import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.zenbevio.versioncontrol.ui.AsyncTableLoader;
import com.zenbevio.versioncontrol.ui.LabelSelectorDialog;

public class ActionMergeLabel extends ActionMerge
{
  @Override
  protected RepositoryObject selectObject(Project project, final WorkspaceInfo selectedWorkspaceInfo)
  {
    LabelSelectorDialog dialog = new LabelSelectorDialog(project);
    // The dialog gets a callback rather than a list, so QueryCommands.GetLabels runs only when the
    // table loader calls getObjects.
    dialog.setLabels(new AsyncTableLoader.Calculator<LabelInfo>()
    {
      @Override
      public LabelInfo[] getObjects() throws PlasticException
      {
        return QueryCommands.GetLabels(selectedWorkspaceInfo);
      }
    });
    dialog.show();
    if (!dialog.isOK())
      return null;

    return dialog.getSelectedLabelInfo();
  }
}
