/*
 * Compares file system paths as strings, ignoring case only on Windows, and tests whether one path
 * lies inside another; ActionUtils uses it to sort paths and to find a common ancestor.
 */
package com.zenbevio.versioncontrol.intellij.actions.utils;

import com.codicesoftware.plastic.commontypes.Platform;

import java.io.File;
import java.util.Comparator;

public class PathComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        // Only String pairs are compared; any other pair gives -1.
        if (o1 instanceof String && o2 instanceof String)
        {
            return internalCompareTo((String)o1, (String)o2);
        }

        return -1;
    }

    public static boolean isSamePath(String path1, String path2)
    {
        return (internalCompareTo(path1, path2) == 0);
    }

    private static int internalCompareTo(String path1, String path2)
    {
        if (Platform.isWindows())
        {
            // Windows file names are case-insensitive, so "C:\A" and "c:\a" compare equal there.
            return path1.compareToIgnoreCase(path2);
        }

        return path1.compareTo(path2);
    }

    /**
     * True when path is basePath itself or lies below it. The separator is appended first, so
     * "/a/bc" is not inside "/a/b". Case-insensitive on Windows.
     */
    public static boolean isPathContainedOn(String path, String basePath)
    {
        if (isSamePath(path, basePath))
        {
            return true;
        }

        if (Platform.isWindows())
        {
            // Both sides are lowercased because startsWith is case-sensitive.
            return internalIsPathContainedOn(path.toLowerCase(), basePath.toLowerCase());
        }

        return internalIsPathContainedOn(path, basePath);
    }

    private static boolean internalIsPathContainedOn(String path, String basePath)
    {
        return path.startsWith(basePath.concat(File.separator));
    }
}
