// Stand-in for the client library: what a workspace is working on: 1 = a branch, 2 = a label.
package com.codicesoftware.plastic.commontypes;

public class WorkspaceWorkingInfo {
    private final int mWorkingMode;
    private final String mWorkingObjectName;
    private final String mRepositorySpec;

    public WorkspaceWorkingInfo(int workingMode, String workingObjectName, String repositorySpec) {
        mWorkingMode = workingMode;
        mWorkingObjectName = workingObjectName;
        mRepositorySpec = repositorySpec;
    }

    public int getWorkingMode() {
        return mWorkingMode;
    }

    public String getWorkingObjectName() {
        return mWorkingObjectName;
    }

    public String getRepositorySpec() {
        return mRepositorySpec;
    }
}
