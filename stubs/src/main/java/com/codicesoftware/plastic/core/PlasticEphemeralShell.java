// Stand-in for the client library: a short-lived session bound to one client executable.
package com.codicesoftware.plastic.core;

public class PlasticEphemeralShell {
    private final String mCmPath;

    private PlasticEphemeralShell(String cmPath) {
        mCmPath = cmPath;
    }

    public static PlasticEphemeralShell build() throws PlasticException {
        return build(EnvironmentManager.getCmExePath());
    }

    public static PlasticEphemeralShell build(String cmPath) throws PlasticException {
        if (cmPath == null || cmPath.isEmpty())
            throw new PlasticException("No client executable given");
        return new PlasticEphemeralShell(cmPath);
    }

    public String getCmPath() {
        return mCmPath;
    }

    public void close() {
    }
}
