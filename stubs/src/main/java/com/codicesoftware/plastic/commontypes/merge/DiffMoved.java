// Stand-in for the client library: a move a merge applies.
package com.codicesoftware.plastic.commontypes.merge;

public class DiffMoved extends Difference {
    private final String mSrcPath;

    public DiffMoved(String srcPath, String dstPath, long itemId) {
        super(dstPath, 4, itemId);
        mSrcPath = srcPath;
    }

    public String getSrcPath() {
        return mSrcPath;
    }

    public String getDstPath() {
        return getPath();
    }
}
