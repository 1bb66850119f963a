// Stand-in for the client library: the pending, private and ignored items at and below a path.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.commontypes.change.ChangeInfo;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.Workspace;

import java.util.List;

public class GetChangesCommand {
    public static List<ChangeInfo> getChanges(String path, int flags, PlasticEphemeralShell shell) throws PlasticException {
        return Workspace.get(path).changes(path);
    }
}
