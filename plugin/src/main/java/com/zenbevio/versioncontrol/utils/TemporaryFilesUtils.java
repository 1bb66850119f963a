/*
 * Builds temp-directory file names for revision specs and clears such files in the background. A
 * spec is shortened to the part after its first recognised marker, made path-safe, and joined with
 * a caller-supplied hash and the .plastic suffix; removal lists the temp directory through
 * PlasticTempFilesFilter and deletes each match.
 */
package com.zenbevio.versioncontrol.utils;

import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;
import com.zenbevio.versioncontrol.plastic.PlasticTempFilesFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Utility methods for temporary files creation and cleaning
 */
public class TemporaryFilesUtils {
    final static String PLASTIC_TMP_SUFFIX = ".plastic";

    public static File createTmpFileForRevSpec(String revSpec, int hashCode) {
        // Example: a spec containing br:/main/task with hash 7 gives main-task7.plastic in
        // java.io.tmpdir.
        String tmpFileName = getTmpPrefixForRevSpec(revSpec) + hashCode;
        return new File(System.getProperty("java.io.tmpdir"), tmpFileName + PLASTIC_TMP_SUFFIX);
    }

    private static String getTmpPrefixForRevSpec(String revSpec) {
        String tmpPrefix = revSpec;
        // Markers are tested in this order and only the first match counts; a spec with none is
        // used whole before the character replacement.
        if (revSpec.contains("br:/")) {
            tmpPrefix = revSpec.split("br:/")[1];
        } else if (revSpec.contains("cs:")) {
            tmpPrefix = "cs".concat(revSpec.split("cs:")[1]);
        } else if (revSpec.contains("sh:")) {
            tmpPrefix = "sh".concat(revSpec.split("sh:")[1]);
        } else if (revSpec.contains("revid:")) {
            tmpPrefix = "revid".concat(revSpec.split("revid:")[1]);
        }
        // Colons and slashes become hyphens so the prefix stays a single file name, e.g.
        // cs:12@rep:x becomes cs12@rep-x.
        return tmpPrefix
                .replace(":", "-")
                .replace("/", "-");
    }

    /**
     * Deletion runs on a pooled thread so callers don't block on disk I/O. The alarm is disposed
     * once it has run.
     */
    public static void removeTmpFiles() {
        Alarm deleteAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, () -> {
        });
        deleteAlarm.addRequest(() -> {
            doRemoveTmpFiles();
            Disposer.dispose(deleteAlarm);
        }, 0);
    }

    private static void doRemoveTmpFiles() {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter filter = new PlasticTempFilesFilter();
        String[] children = tmpDir.list(filter);
        for (String child : children) {
            deleteFile(new File(tmpDir, child).getPath());
        }
    }

    private static void deleteFile(String path) {
        try {
            File childFile = new File(path);
            if(!childFile.exists()) {
                return;
            }
            // Opening a FileWriter empties the file first, so a file left for deleteOnExit has no
            // content; an IOException leaves that file alone and the loop moves on.
            FileWriter out = new FileWriter(childFile);
            out.close();
            if (!childFile.delete()) {
                childFile.deleteOnExit();
            }
        } catch (IOException ignored) {
        }
    }
}
