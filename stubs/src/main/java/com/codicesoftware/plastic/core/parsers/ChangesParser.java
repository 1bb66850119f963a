// Stand-in for the client library: the result of the moved-changes command.
package com.codicesoftware.plastic.core.parsers;

import com.codicesoftware.plastic.commontypes.change.MovedChangeInfo;

import java.util.List;

public class ChangesParser extends Parser {
    private final List<MovedChangeInfo> mChanges;

    public ChangesParser(List<MovedChangeInfo> changes) {
        mChanges = changes;
    }

    public List<MovedChangeInfo> getChanges() {
        return mChanges;
    }
}
