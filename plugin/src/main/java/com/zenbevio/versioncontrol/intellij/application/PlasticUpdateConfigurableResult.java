/*
 * Holds the branch, label and workspace picked for an update in one lazily created shared
 * instance, so separate pieces of code can set and read them.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;

public class PlasticUpdateConfigurableResult{

    private static PlasticUpdateConfigurableResult mInstance;

    private BranchInfo mBranchInfo = null;
    private LabelInfo mLabelInfo = null;
    private WorkspaceInfo mWorkspaceInfo;

    /**
     * Creates the instance on the first call and returns that same object on later calls until
     * reset is called.
     */
    public static PlasticUpdateConfigurableResult getInstance(){
        if (mInstance == null){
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

    public void setLabelInfo(LabelInfo label){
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
     * Only the shared reference is dropped. The next getInstance returns a new object with all
     * three fields null, while callers still holding the old object keep its values.
     */
    public void reset(){
        mInstance = null;
    }

}
