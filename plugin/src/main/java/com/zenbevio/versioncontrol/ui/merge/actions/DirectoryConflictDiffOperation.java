/*
 * Launches a diff for one directory conflict, comparing the conflicted item as it is in the merge
 * source changeset against its destination path in the workspace. MergeDiffOperation.run calls
 * checkCanLaunchDiff before asking for either contributor, so the getters below can dereference
 * the merge result and conflict without null checks.
 */
package com.zenbevio.versioncontrol.ui.merge.actions;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.core.PlasticException;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;

public class DirectoryConflictDiffOperation extends MergeDiffOperation
{
    private DirectoryConflict mConflict;

    public DirectoryConflictDiffOperation(
        MergeController controller,
        DirectoryConflict conflict)
    {
        super(controller);
        mConflict = conflict;
    }

    protected void checkCanLaunchDiff() throws PlasticException
    {
        // Any missing piece throws the generic merge error, which run shows in an error dialog
        // instead of launching the diff.
        if (mController.getMergeResult() == null
            || mController.getMergeResult().getSource() == null
            || isNullOrEmpty(mController.getMergeResult().getSource().getChangesetSpec())
            || mConflict == null
            || mConflict.getDestinationOperation() == null
            || isNullOrEmpty(mConflict.getItemId())
            || isNullOrEmpty(mConflict.getDestinationOperation().getPath()))
            throw new PlasticException(Localization.bind("merge.mergeaction.genericerror"));
    }

    protected String getLeftContributor()
    {
        String sourceCsetSpec = mController.getMergeResult().getSource().getChangesetSpec();
        String sourceRevSpec = "rev:itemid:" + mConflict.getItemId();
        // With item id 42 and changeset spec S this yields rev:itemid:42#S.
        return sourceRevSpec + "#" + sourceCsetSpec;
    }

    protected String getRightContributor()
    {
        // The controller turns the destination operation's path into a workspace path.
        return mController.obtainWkPath(mConflict.getDestinationOperation().getPath());
    }
}
