/*
 * Accepts only file names ending in ".plastic"; the directory argument is ignored.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import java.io.File;
import java.io.FilenameFilter;

public class PlasticTempFilesFilter implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        return name.endsWith(".plastic");
    }
}
