/*
 * Helpers over IntelliJ's virtual file system: expanding selections into every nested file,
 * listing directory children under a read action, finding a file by an OS path and joining paths
 * for display.
 */
package com.zenbevio.versioncontrol.intellij.actions.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class VirtualFileExplorer
{
    public static String PATH_DELIMITER = ", ";

    public static VirtualFile[] getRecursiveResources(VirtualFile vFiles[])
    {
        if (vFiles == null)
        {
            return null;
        }

        // Files are collected depth-first, each one before its children; the contains check keeps
        // every file once when selections overlap, at a linear cost per file.
        ArrayList<VirtualFile> resources = new ArrayList<VirtualFile>();

        for (VirtualFile vFile : vFiles)
        {
            getRecursiveResources(vFile, resources);
        }

        return resources.toArray(new VirtualFile[resources.size()]);
    }

    private static void getRecursiveResources(VirtualFile vFile, ArrayList<VirtualFile> resources)
    {
        if (!resources.contains(vFile))
        {
            resources.add(vFile);
        }

        VirtualFile[] members = getMembers(vFile);

        // Plain files give null and empty directories give an empty array, and both end the
        // recursion.
        if (members == null || members.length == 0)
        {
            return;
        }

        for (VirtualFile member : members)
        {
            getRecursiveResources(member, resources);
        }
    }

    public static VirtualFile[] getMembers(VirtualFile vFile)
    {
        if (!vFile.isDirectory())
        {
            return null;
        }

        // getChildren is called inside a read action, as the platform requires for reading the
        // virtual file system.
        return ApplicationManager.getApplication().runReadAction(
                new Computable<VirtualFile[]>()
                {
                    public VirtualFile[] compute()
                    {
                        return vFile.getChildren();
                    }
                }
        );
    }

    public static VirtualFile getFromPath(String path)
    {
        // findFileByPath takes a '/' separated path and returns null when no file exists there.
        return LocalFileSystem.getInstance().findFileByPath(path.replace(File.separatorChar, '/'));
    }

    public static String joinVirtualFilePaths(VirtualFile[] files)
    {
        // Null entries are skipped; for files /a and /b the result is "/a, /b".
        return Arrays.stream(files)
            .filter(Objects::nonNull)
            .map(VirtualFile::getPath)
            .collect(Collectors.joining(VirtualFileExplorer.PATH_DELIMITER));
    }
}
