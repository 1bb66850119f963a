package com.zenbevio.versioncontrol.intellij.actions.utils;

import com.codicesoftware.plastic.commontypes.Platform;

import java.io.File;
import java.util.Comparator;

public class PathComparator implements Comparator
{
    /**
     * Anything that is not a pair of Strings compares as -1, so such pairs give no consistent
     * ordering.
     */
    public int compare(Object o1, Object o2)
    {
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
            return path1.compareToIgnoreCase(path2);
        }

        return path1.compareTo(path2);
    }

    /**
     * True when path1 is path2 itself or lies below it. The separator is appended first, so
     * "/a/bc" is not inside "/a/b". Case-insensitive on Windows.
     */
    public static boolean isPathContainedOn(String path1, String path2)
    {
        if (isSamePath(path1, path2))
        {
            return true;
        }

        if (Platform.isWindows())
        {
            return internallIsPathContainedOn(path1.toLowerCase(), path2.toLowerCase());
        }

        return internallIsPathContainedOn(path1, path2);
    }

    private static boolean internallIsPathContainedOn(String path1, String path2)
    {
        return path1.startsWith(path2.concat(File.separator));
    }
}
