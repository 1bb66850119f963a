package com.zenbevio.versioncontrol.application.merge;

import com.codicesoftware.plastic.commands.MergeCommand;
import com.codicesoftware.plastic.commontypes.RepositoryObject;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.codicesoftware.plastic.core.PlasticException;
import com.zenbevio.versioncontrol.intellij.ui.merge.MergeOptions;
import com.zenbevio.versioncontrol.ui.merge.actions.ActionsToResolveInfo;

import java.io.File;
import java.io.IOException;

/**
 * The model of one merge of a branch or label into a workspace: computes what the merge brings,
 * records the resolutions of directory conflicts and applies the merge when asked.
 */
public class MergeController
{
  private final MergeCommand mCommand;
  private final MergeOptions mMergeOptions = new MergeOptions();
  private MergeResult mMergeResult;

  /**
   * Computes the merge at once; a merge that cannot be computed (for example, the workspace has
   * pending changes) is an IOException.
   */
  public MergeController(RepositoryObject source, WorkspaceInfo workspace) throws IOException
  {
    try
    {
      mCommand = new MergeCommand(workspace, source, null);
      mMergeResult = mCommand.execute();
    }
    catch (PlasticException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * The merge is computed in the constructor, so it is loading only until its result is there.
   */
  public boolean isLoading()
  {
    return mMergeResult == null;
  }

  public MergeResult getMergeResult()
  {
    return mMergeResult;
  }

  public MergeOptions getMergeOptions()
  {
    return mMergeOptions;
  }

  public String getWorkspacePath()
  {
    return mCommand.getWorkspacePath();
  }

  /**
   * Turns a repository path of a merge operation ("/src/a.txt") into its workspace path.
   */
  public String obtainWkPath(String mergePath)
  {
    return mCommand.toWorkspacePath(mergePath);
  }

  /**
   * Records the resolution and takes the conflict out of the pending ones, so the conflicts tree
   * lists it once, among the solved conflicts.
   */
  public void resolveConflict(DirectoryConflict conflict, ActionsToResolveInfo resolveInfo)
  {
    mCommand.resolveDirectoryConflict(conflict, resolveInfo.getSelectedAction(), resolveInfo.getNewName());
    mMergeResult.getDirectoryConflicts().remove(conflict);
  }

  /**
   * Applies the merge to the workspace as pending changes, with the merge options; returns the
   * files left with conflict marks.
   */
  public File[] merge() throws IOException
  {
    try
    {
      mCommand.setOptions(mMergeOptions.toCommandArguments());
      return mCommand.apply();
    }
    catch (PlasticException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
