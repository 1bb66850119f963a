// Stand-in for the client library: what an update left alone because it was changed on disk.
package com.codicesoftware.plastic.commontypes;

import java.io.File;

public class UpdateResult {
    private final File[] mNotUpdatedItems;

    public UpdateResult(File[] notUpdatedItems) {
        mNotUpdatedItems = notUpdatedItems;
    }

    public File[] getNotUpdatedItems() {
        return mNotUpdatedItems;
    }
}
