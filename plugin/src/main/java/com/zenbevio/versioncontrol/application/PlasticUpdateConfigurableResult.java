/*
 * Holds the workspace, branch and label chosen for an update in one lazily created shared
 * instance, so one part of the plugin can store the choice and another can read it later. Branch
 * and label stay null until they are set.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;

public class PlasticUpdateConfigurableResult {
    private static PlasticUpdateConfigurableResult mInstance;

    private WorkspaceInfo mWorkspaceInfo;
    private BranchInfo mBranchInfo = null;
    private LabelInfo mLabelInfo = null;

    public static PlasticUpdateConfigurableResult getInstance() {
        if (mInstance == null) {
            mInstance = new PlasticUpdateConfigurableResult();
        }
        return mInstance;
    }

    public void setBranchInfo(BranchInfo branch) {
        mBranchInfo = branch;
    }

    public BranchInfo getBranchInfo() {
        return mBranchInfo;
    }

    public void setLabelInfo(LabelInfo label) {
        mLabelInfo = label;
    }

    public LabelInfo getLabelInfo() {
        return mLabelInfo;
    }

    public WorkspaceInfo getWorkspaceInfo() {
        return mWorkspaceInfo;
    }

    public void setWorkspaceInfo(WorkspaceInfo workspace) {
        mWorkspaceInfo = workspace;
    }

    /**
     * Only drops the shared reference: the next getInstance call creates an empty instance, while
     * code still holding the old one keeps seeing its values.
     */
    public void reset() {
        mInstance = null;
    }
}
