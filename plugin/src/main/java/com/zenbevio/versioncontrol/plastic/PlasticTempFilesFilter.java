/*
 * Accepts any file whose name ends in ".plastic"; the directory is ignored and the match is
 * case-sensitive.
 */
package com.zenbevio.versioncontrol.plastic;

import java.io.File;
import java.io.FilenameFilter;

public class PlasticTempFilesFilter implements FilenameFilter {

    public boolean accept(final File dir, final String name) {
        return name.endsWith(".plastic");
    }
}
