// Stand-in for the client library: one pending change of a workspace item; types are the bits of ChangeTypes.
package com.codicesoftware.plastic.commontypes.change;

public class ChangeInfo {
    private final int mTypes;
    private final String mPath;
    private final long mRevId;

    public ChangeInfo(int types, String path, long revId) {
        mTypes = types;
        mPath = path;
        mRevId = revId;
    }

    public int getTypes() {
        return mTypes;
    }

    public String getPath() {
        return mPath;
    }

    public long getRevId() {
        return mRevId;
    }

    @Override
    public String toString() {
        return mTypes + " " + mPath;
    }
}
