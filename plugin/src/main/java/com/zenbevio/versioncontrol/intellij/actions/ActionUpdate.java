/*
 * Runs the update command for a workspace the user picks. performAction picks the workspace,
 * stores it in the shared PlasticUpdateConfigurableResult singleton and shows
 * WorkspaceUpdateDialog. On OK it can revert unchanged checkouts, then switches to the branch or
 * label held in that singleton, then updates the workspace root. The status text is refreshed only
 * when the update reports no errors. The singleton is reset in a finally block, so no choice
 * carries over to the next run.
 */
package com.zenbevio.versioncontrol.intellij.actions;

import com.codicesoftware.plastic.commands.SwitchToBranchCommand;
import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.intellij.application.PlasticUpdateConfigurableResult;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.UncoUnchangedOperation;
import com.zenbevio.versioncontrol.intellij.operations.UpdateOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.intellij.ui.WorkspaceUpdateDialog;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionUpdate extends ActionBaseFile
{
    @Override
    protected void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project, @NotNull List<VirtualFile> filesToRefresh) throws VcsException
    {
       try
       {
           // Returns null if the user cancels the selector shown when the project has several
           // workspaces, which ends the action.
           WorkspaceInfo wkInfo = MultipleWorkspaceSelection.getValidWorkspace(project);
           if (wkInfo == null)
           {
               return;
           }

           // The workspace is stored before the dialog is built, because
           // processUpdateConfiguration later reads it from this same singleton, together with the
           // branch and the label.
           PlasticUpdateConfigurableResult.getInstance().setWorkspaceInfo(wkInfo);

           // Only checked when the JVM runs with assertions enabled.
           assert(PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo() != null);

           try
           {
               WorkspaceUpdateDialog dialog = new WorkspaceUpdateDialog(project, wkInfo);

               dialog.show();

               // Cancel ends the action, and the finally block still clears the singleton.
               if (!dialog.isOK())
               {
                   return;
               }
           }
           catch (Exception ex)
           {
               // Any failure while building or showing the dialog is wrapped in a VcsException,
               // shown in an error dialog, and ends the action.
               AbstractVcsHelper.getInstance(project).showError(new VcsException(ex), Localization.bind("dialog.title.plastic"));

               return;
           }

           // The workspace client path uses OS separators, and getFromPath turns them into '/'
           // before the local file system lookup.
           VirtualFile workspace = VirtualFileExplorer.getFromPath(wkInfo.getClientPath());

           // Unchanged checkouts are undone before the switch and the update, and only when the
           // project setting enables it.
           if (PlasticSettings.getSettings(project).getRevertBeforeUpdate())
           {
               revertUnchanged(project, workspace);
           }

           processUpdateConfiguration(project);

           // The update targets the whole workspace root, not the files the action was invoked on.
           UpdateOperation updateOperation = new UpdateOperation(new VirtualFile[]{workspace});

           PlasticProgressIndicator.setText(updateOperation.getMessageForProgress());

           updateOperation.executeOrLog(project, true, false);

           if (updateOperation.hasErrors())
           {
               // On errors the status text is left as it was.
               return;
           }

           updateStatusText(project);
       }
       finally
       {
           PlasticUpdateConfigurableResult.getInstance().reset();
       }
    }

    private void updateStatusText(Project project)
    {
        // invokeLater queues the refresh to run later on the event dispatch thread.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
                PlasticVcs.getInstance(project).updateStatusText();
            }
        });
    }

    private void revertUnchanged(Project project, VirtualFile workspace)
    {
        File file = new File(workspace.getPath());

        // The workspace root serves both as the base path and as the single item to process.
        UncoUnchangedOperation unuc = new UncoUnchangedOperation(file, new File[] { file }, true);

        unuc.executeOrLog(project, true, false);
    }

    private void processUpdateConfiguration(Project project)
    {
        // Both a branch and a label are set: an error is shown, and nothing is switched.
        if (PlasticUpdateConfigurableResult.getInstance().getBranchInfo() != null &&
            PlasticUpdateConfigurableResult.getInstance().getLabelInfo() != null)
        {
            AbstractVcsHelper.getInstance(project).showError(new VcsException(Localization.bind("workspace.update.labelandbranch")), Localization.bind("dialog.title.plastic"));
            return;
        }

        // After the check above, exactly one of branch and label is set here.
        if(PlasticUpdateConfigurableResult.getInstance().getBranchInfo() != null ||
                PlasticUpdateConfigurableResult.getInstance().getLabelInfo() != null)
        {
            try
            {
                switchToBranchOrLabel(PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo(),
                        PlasticUpdateConfigurableResult.getInstance().getBranchInfo(),
                        PlasticUpdateConfigurableResult.getInstance().getLabelInfo());
            }
            catch (PlasticException ex)
            {
                // For a workspace named "ws1", the shown text is "ws1: " followed by the Plastic
                // error message, passed into the localized error.sts message.
                String message = String.format("%s: %s", PlasticUpdateConfigurableResult.getInstance().getWorkspaceInfo().getName(), ex.getMessage());
                AbstractVcsHelper.getInstance(project).showError(new VcsException(Localization.bind("error.sts", message)), Localization.bind("dialog.title.plastic"));
            }
        }
    }
    private void switchToBranchOrLabel(WorkspaceInfo wInfo, BranchInfo brInfo, LabelInfo lbInfo) throws PlasticException
    {
        // Only one of branch and label is set, so the other array holds a single null element.
        BranchInfo brInfoArray[] = new BranchInfo[]{brInfo};
        LabelInfo lbInfoArray[] = new LabelInfo[]{lbInfo};

        SwitchToBranchCommand stb = new SwitchToBranchCommand(wInfo, brInfoArray, lbInfoArray);
        stb.execute();

        // The switch changes files on disk, so open documents are reloaded and the virtual file
        // system is then refreshed asynchronously.
        SaveAndSyncHandler.getInstance().refreshOpenFiles();

        VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);
    }

}
