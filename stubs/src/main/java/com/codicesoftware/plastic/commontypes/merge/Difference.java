// Stand-in for the client library: one change a merge applies: 2 = added, 3 = deleted, 4 = moved (DiffMoved).
package com.codicesoftware.plastic.commontypes.merge;

public class Difference {
    private final String mPath;
    private final int mType;
    private final long mItemId;

    public Difference(String path, int type, long itemId) {
        mPath = path;
        mType = type;
        mItemId = itemId;
    }

    public String getPath() {
        return mPath;
    }

    public int getType() {
        return mType;
    }

    public long getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        return mType + " " + mPath;
    }
}
