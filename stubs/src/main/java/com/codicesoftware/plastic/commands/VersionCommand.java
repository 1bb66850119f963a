// Stand-in for the client library: asks the client executable for its version.
package com.codicesoftware.plastic.commands;

import com.codicesoftware.plastic.core.EnvironmentManager;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;

public class VersionCommand {
    private String mVersion;

    public void execute() throws PlasticException {
        run(EnvironmentManager.getCmExePath());
    }

    public void execute(PlasticEphemeralShell shell) throws PlasticException {
        run(shell == null ? EnvironmentManager.getCmExePath() : shell.getCmPath());
    }

    private void run(String cmPath) throws PlasticException {
        String version = PlasticShell.runClient(cmPath, "version").trim();
        if (!version.matches("\\d+(\\.\\d+)+"))
            throw new PlasticException(cmPath + " answered no version: " + version);
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }
}
