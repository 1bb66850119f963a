// Stand-in for the client library: a workspace registered on this machine.
package com.codicesoftware.plastic.commontypes;

import java.util.Objects;

public class WorkspaceInfo {
    private final String mName;
    private final String mClientPath;
    private final String mGuid;

    public WorkspaceInfo(String name, String clientPath, String guid) {
        mName = name;
        mClientPath = clientPath;
        mGuid = guid;
    }

    public String getName() {
        return mName;
    }

    public String getClientPath() {
        return mClientPath;
    }

    public String getGuid() {
        return mGuid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorkspaceInfo && Objects.equals(mGuid, ((WorkspaceInfo) other).mGuid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mGuid);
    }

    @Override
    public String toString() {
        return mName;
    }
}
