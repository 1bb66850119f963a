// Stand-in for the client library: the operating system.
package com.codicesoftware.plastic.commontypes;

public class Platform {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
