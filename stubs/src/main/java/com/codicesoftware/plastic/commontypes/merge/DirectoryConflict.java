// Stand-in for the client library: a conflict on the tree: 11 change/delete, 13 delete/change, 14 delete/move, 15 divergent move, 16 evil twin, 19 move/delete.
package com.codicesoftware.plastic.commontypes.merge;

public class DirectoryConflict {
    private final int mConflictType;
    private final String mItemId;
    private final MergeOperation mSourceOperation;
    private final MergeOperation mDestinationOperation;
    private final ConflictUserInfo mConflictUserInfo;

    public DirectoryConflict(int conflictType, String itemId, MergeOperation sourceOperation,
                             MergeOperation destinationOperation, String title) {
        mConflictType = conflictType;
        mItemId = itemId;
        mSourceOperation = sourceOperation;
        mDestinationOperation = destinationOperation;
        mConflictUserInfo = new ConflictUserInfo(title);
    }

    public int getConflictType() {
        return mConflictType;
    }

    public String getItemId() {
        return mItemId;
    }

    public MergeOperation getSourceOperation() {
        return mSourceOperation;
    }

    public MergeOperation getDestinationOperation() {
        return mDestinationOperation;
    }

    public ConflictUserInfo getConflictUserInfo() {
        return mConflictUserInfo;
    }

    @Override
    public String toString() {
        return mConflictUserInfo.getConflictTitle();
    }
}
