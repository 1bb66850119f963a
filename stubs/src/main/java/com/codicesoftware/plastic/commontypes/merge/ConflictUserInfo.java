// Stand-in for the client library: the text shown for a directory conflict.
package com.codicesoftware.plastic.commontypes.merge;

public class ConflictUserInfo {
    private final String mConflictTitle;

    public ConflictUserInfo(String conflictTitle) {
        mConflictTitle = conflictTitle;
    }

    public String getConflictTitle() {
        return mConflictTitle;
    }
}
