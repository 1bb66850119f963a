// Stand-in for the client library: a pending move: old and new absolute path.
package com.codicesoftware.plastic.commontypes.change;

public class MovedChangeInfo extends ChangeInfo {
    private final String mSrcPath;

    public MovedChangeInfo(int types, String srcPath, String dstPath, long revId) {
        super(types, dstPath, revId);
        mSrcPath = srcPath;
    }

    public String getSrcPath() {
        return mSrcPath;
    }

    public String getDstPath() {
        return getPath();
    }

    @Override
    public String toString() {
        return getTypes() + " " + mSrcPath + " -> " + getPath();
    }
}
