/*
 * Checks out the selected files, and the files under any selected directories, in the Plastic
 * workspace. performAction first calls collectingFiles, which expands the selection to plain files
 * under a modal progress dialog and keeps those whose status allows checkout. It then hands the
 * kept files to a CheckoutOperation. isEnabled separately decides whether the action is active by
 * reading each selected item's status.
 */
package com.zenbevio.versioncontrol.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.actions.utils.VirtualFileExplorer;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.CheckoutOperation;
import com.zenbevio.versioncontrol.intellij.plastic.FStat;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionEdit extends ActionBaseFile
{
  public ActionEdit()
  {
    mAllowOfflineOperation = true;
  }

  @Override
  protected void performAction(@NotNull VirtualFile[] vFiles, @NotNull Project project,
                               @NotNull List<VirtualFile> filesToRefresh) throws VcsException
  {
    // The returned array is the whole filesToRefresh list after collectingFiles has appended to
    // it, so it also holds any entries the list already had.
    VirtualFile[] filesToCheckout = collectingFiles(vFiles, project, filesToRefresh);

    // Reached when no file under the selection allows checkout; the operation is skipped and only
    // a log entry is written.
    if (filesToCheckout.length == 0)
    {
      log(String.format("All input elements (%d) were discarded for the Checkout operation: %s",
          vFiles.length, VirtualFileExplorer.joinVirtualFilePaths(vFiles)));
      return;
    }

    CheckoutOperation co = new CheckoutOperation(filesToCheckout);
    co.executeOrLog(project, true, false);
  }

  @Override
  protected boolean isEnabled(@NotNull AnActionEvent event)
  {
    VirtualFile[] files = event.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    if (files == null)
      return false;

    // One qualifying item is enough to enable the action, and items whose status can't be read are
    // skipped. For example, an unreadable file followed by a controlled directory with one child
    // gives true.
    for(VirtualFile vf : files)
    {
      FStat status;

      try
      {
        PlasticFile pf = PlasticFile.create(vf);
        status = pf.getFstat(event.getProject());
      }
      catch (Exception e)
      {
        continue;
      }

      if (vf.isDirectory())
      {
        // Directories can only be checked-out if they are controlled
        // and contains any file in their File-Tree.
        if (status.isControlled() && vf.getChildren() != null && vf.getChildren().length > 0)
          return true;
      }
      else
      {
        if (status.allowCheckout())
          return true;
      }
    }

    return false;
  }

  @NotNull
  private VirtualFile[] collectingFiles(@NotNull final VirtualFile[] vFiles,
                                        @NotNull final Project project,
                                        @NotNull final List<VirtualFile> filesToRefresh) throws VcsException
  {
    // The Runnable can't throw a checked VcsException, so a failure is stored here and rethrown on
    // the calling thread once the synchronous progress run returns.
    final List<VcsException> collectingExceptions = new ArrayList<VcsException>();

    ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable()
    {
      @Override
      public void run()
      {
        PlasticProgressIndicator.setText(Localization.bind("collecting.items.edit"));

        try
        {
          // The cache is switched off in the finally block, so it stays active only for this scan,
          // even when a lookup throws.
          FStat.enabledCache(project, ActionUtils.getBasePath(vFiles));
          VirtualFile[] filesToPreProcess = ActionUtils.getRecursiveResources(vFiles);
          // Directories are dropped after the recursive expansion, so only plain files reach the
          // allowCheckout test.
          filesToPreProcess = ActionUtils.getResourcesWithoutDirectories(filesToPreProcess);

          PlasticFile[] plasticFiles = new PlasticFile[filesToPreProcess.length];
          for (int i = 0; i < filesToPreProcess.length; i++)
          {
            plasticFiles[i] = PlasticFile.create(filesToPreProcess[i]);
            if (plasticFiles[i].getFstat(project).allowCheckout())
              filesToRefresh.add(filesToPreProcess[i]);
          }
        }
        catch (VcsException ex)
        {
          collectingExceptions.add(ex);
        }
        finally
        {
          FStat.disabledCache();
        }
      }
    }, Localization.bind("collecting.items"), false, project);

    if(!collectingExceptions.isEmpty())
      throw collectingExceptions.get(0);

    return filesToRefresh.toArray(new VirtualFile[0]);
  }
}
