// Stand-in for the client library: the status code of a workspace item (see Workspace for the values).
package com.codicesoftware.plastic.commontypes;

public class InternalStatus {
    private final int mStatus;

    public InternalStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return String.valueOf(mStatus);
    }
}
