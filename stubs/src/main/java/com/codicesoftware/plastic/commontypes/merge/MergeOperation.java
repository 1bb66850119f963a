// Stand-in for the client library: what one side of a directory conflict did to the item (path in the repository, "/src/a.txt").
package com.codicesoftware.plastic.commontypes.merge;

public class MergeOperation {
    private final String mPath;

    public MergeOperation(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
