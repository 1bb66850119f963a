// Stand-in for the client library: a repository of a server.
package com.codicesoftware.plastic.commontypes;

public class RepositoryInfo {
    private final String mSpec;
    private final String mName;
    private final String mServer;
    private final String mOwner;

    public RepositoryInfo(String spec, String name, String server, String owner) {
        mSpec = spec;
        mName = name;
        mServer = server;
        mOwner = owner;
    }

    public String getSpec() {
        return mSpec != null ? mSpec : mName + "@" + mServer;
    }

    public String getName() {
        return mName;
    }

    public String getServer() {
        return mServer;
    }

    public String getOwner() {
        return mOwner;
    }

    @Override
    public String toString() {
        return mName;
    }
}
