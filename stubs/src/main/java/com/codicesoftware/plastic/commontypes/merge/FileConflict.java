// Stand-in for the client library: a file changed by the merge source: 0 = on the source only, 1 = on both sides.
package com.codicesoftware.plastic.commontypes.merge;

public class FileConflict {
    private final String mPath;
    private final int mType;
    private final long mItemId;
    private final String mSrcChangeset;
    private final String mDstChangeset;
    private final String mBaseChangeset;

    public FileConflict(String path, int type, long itemId, String srcChangeset, String dstChangeset, String baseChangeset) {
        mPath = path;
        mType = type;
        mItemId = itemId;
        mSrcChangeset = srcChangeset;
        mDstChangeset = dstChangeset;
        mBaseChangeset = baseChangeset;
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

    public String getSrcChangeset() {
        return mSrcChangeset;
    }

    public String getDstChangeset() {
        return mDstChangeset;
    }

    public String getBaseChangeset() {
        return mBaseChangeset;
    }

    @Override
    public String toString() {
        return mType + " " + mPath;
    }
}
