// Stand-in for the client library: brings a workspace to the latest content of its branch or label.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.UpdateResult;
import com.codicesoftware.plastic.core.INotifier;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Progress;
import com.codicesoftware.plastic.core.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateCommand {
    private final File[] mItems;
    private final INotifier mNotifier;
    private UpdateResult mUpdateResult;

    public UpdateCommand(File[] items, INotifier notifier) {
        mItems = items == null ? new File[0] : items;
        mNotifier = notifier;
    }

    public void execute() throws PlasticException {
        List<File> notUpdated = new ArrayList<>();
        for (File item : mItems)
            notUpdated.addAll(Workspace.get(item.getPath()).update(new Progress(mNotifier, false)));
        mUpdateResult = new UpdateResult(notUpdated.toArray(new File[0]));
    }

    public UpdateResult getUpdateResult() {
        return mUpdateResult;
    }
}
