// Stand-in for the client library: keeps the host's provider for the client executable path.
package com.codicesoftware.plastic.core;

public class EnvironmentManager {
    private static volatile IProviderInfo sProvider;

    public static void initialize(IProviderInfo provider) {
        sProvider = provider;
    }

    public static String getCmExePath() {
        IProviderInfo provider = sProvider;
        String path = provider == null ? null : provider.getCmExePath();
        return path == null || path.isEmpty() ? "cm" : path;
    }
}
