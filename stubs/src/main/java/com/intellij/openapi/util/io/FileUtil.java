// Stand-in for the IntelliJ platform: file path helpers.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;

public class FileUtil {
    /** Compares two paths after normalizing separators and a trailing slash; case-insensitive on Windows and macOS. */
    public static boolean pathsEqual(String path1, String path2) {
        if (path1 == null || path2 == null)
            return path1 == path2;
        String a = normalize(path1);
        String b = normalize(path2);
        return SystemInfo.isWindows || SystemInfo.isMac ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static String toSystemIndependentName(String path) {
        return path.replace('\\', '/');
    }

    private static String normalize(String path) {
        String result = toSystemIndependentName(path);
        while (result.length() > 1 && result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
