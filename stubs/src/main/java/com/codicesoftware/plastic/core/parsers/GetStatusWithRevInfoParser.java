// Stand-in for the client library: the result of the status command (one item or a tree).
package com.codicesoftware.plastic.core.parsers;

import com.codicesoftware.plastic.commontypes.InternalStatus;

import java.io.File;
import java.util.Map;

public class GetStatusWithRevInfoParser extends Parser {
    private final InternalStatus mInternalStatus;
    private final Map<File, InternalStatus> mItemsStatuses;

    public GetStatusWithRevInfoParser(InternalStatus internalStatus, Map<File, InternalStatus> itemsStatuses) {
        mInternalStatus = internalStatus;
        mItemsStatuses = itemsStatuses;
    }

    public InternalStatus getInternalStatus() {
        return mInternalStatus;
    }

    public Map getItemsStatuses() {
        return mItemsStatuses;
    }
}
