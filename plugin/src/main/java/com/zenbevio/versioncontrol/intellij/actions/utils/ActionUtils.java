/*
 * Static helpers that turn IDE file selections into inputs for Plastic operations: removing
 * duplicates, sorting by path, finding the common ancestor directory, expanding directories
 * recursively and converting '/' paths to OS separators. getResourcesToAdd and
 * addNotControlledParents query the Plastic status of each file. They build an ordered list of
 * items to add, with uncontrolled parents before their children, and also record the directories
 * that must be checked out.
 */
package com.zenbevio.versioncontrol.intellij.actions.utils;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ActionUtils
{
    public static VirtualFile[] getSelectedFilesWithoutDuplicates(VirtualFile vFiles[])
    {
        // A HashSet drops repeated files but does not keep the selection order.
        Set<VirtualFile> result = new HashSet<>();

        Collections.addAll(result, vFiles);

        return result.toArray(new VirtualFile[result.size()]);
    }

    public static VirtualFile[] sortByPathFiles(VirtualFile vFiles[])
    {
        ArrayList items = new ArrayList();
        Hashtable itemResource = new Hashtable();
        ArrayList vFilesSorted = new ArrayList();

        // Each path is mapped back to its file so that the sorted paths can be turned into files
        // again; any null path makes the whole result null.
        for(int i = 0; i < vFiles.length; i++)
        {
            String path = vFiles[i].getPath();

            if(path == null)
            {
                return null;
            }

            items.add(path);
            itemResource.put(path, vFiles[i]);
        }

        // PathComparator ignores case on Windows only.
        Collections.sort(items, new PathComparator());
        for(int i = 0; i < items.size(); i++)
        {
            vFilesSorted.add(itemResource.get(items.get(i)));
        }

        return (VirtualFile[])vFilesSorted.toArray(new VirtualFile[vFilesSorted.size()]);
    }

    public static String getBasePath(VirtualFile vFiles[])
    {
        VirtualFile base = getCommonVirtualFile(vFiles);

        // Converts the '/' path of the common ancestor to OS separators.
        return base.getPath().replace('/', File.separatorChar);
    }

    private static String calculateCommonPath(String[] paths)
    {
        if ((paths == null) || (paths.length == 0))
        {
            return null;
        }

        if (paths.length == 1)
        {
            return paths[0];
        }

        // The search starts at the shortest path, the deepest possible ancestor; File.isFile
        // checks the disk, so a file is replaced by its parent directory.
        File shortest = new File(getShortestPath(paths));

        if (shortest.isFile())
        {
            shortest = new File(shortest.getParent());
        }

        String basePath = shortest.getPath();

        // Climbs one level per pass until every path lies in basePath. Example: for "/a/b/x.txt"
        // and the directory "/a/c", it starts at "/a/c", which does not contain the first path,
        // then climbs to "/a", which contains both. Climbing past the root returns null.
        while (!arePathsContainedOn(basePath, paths))
        {
            basePath = shortest.getParent();

            if (basePath == null)
            {
                return null;
            }

            shortest = new File(shortest.getParent());

            if (shortest == null)
            {
                return null;
            }
        }

        return basePath;
    }

    public static VirtualFile getCommonVirtualFile(VirtualFile vFiles[])
    {
        String commonPath = calculateCommonPath(getPaths(vFiles));

        assert(commonPath != null);

        return VirtualFileExplorer.getFromPath(commonPath);
    }

    private static String getShortestPath(String[] paths)
    {
        String result = "";
        // Ties keep the first shortest path, since only a strictly smaller length replaces the
        // result.
        int minLength = 9999999;

        for (String path : paths)
        {
            if (path.length() < minLength)
            {
                result    = path;
                minLength = path.length();
            }
        }

        return result;
    }

    private static boolean arePathsContainedOn(String basePath, String[] paths)
    {
        for (String path : paths)
        {
            if (!PathComparator.isPathContainedOn(path, basePath))
            {
                return false;
            }
        }

        return true;
    }

    public static VirtualFile[] getRecursiveResources(VirtualFile vFiles[])
    {
        try
        {
            return VirtualFileExplorer.getRecursiveResources(vFiles);
        }
        catch (Exception e)
        {
            // Any failure while expanding falls back to the input files, without their children.
            return vFiles;
        }
    }

    public static VirtualFile[] getResourcesWithoutDirectories(VirtualFile[] vFiles)
    {
        ArrayList<VirtualFile> result = new ArrayList<VirtualFile>();
        for (VirtualFile vFile : vFiles)
        {
            if (!vFile.isDirectory())
            {
                result.add(vFile);
            }
        }

        return result.toArray(new VirtualFile[result.size()]);
    }

    public static String[] getPaths(VirtualFile vFiles[])
    {
        String[] paths = new String[vFiles.length];

        for (int i = 0; i < vFiles.length; i++)
        {
            // IntelliJ paths use '/', which is converted here to the OS separator.
            paths[i] = vFiles[i].getPath().replace('/', File.separatorChar);
        }

        return paths;
    }

    /**
     * Each file comes after its uncontrolled ancestors, and those ancestors are appended
     * outermost first. Directories and parents that are uncontrolled are added to
     * checkedOutDirectories, once each.
     */
    public static VirtualFile[] getResourcesToAdd(VirtualFile[] vFiles, Project project, List<VirtualFile> checkedOutDirectories) throws VcsException
    {
        List resourceList = new ArrayList();

        for(int i = 0; i < vFiles.length; i++)
        {
            PlasticFile pFile = PlasticFile.create(vFiles[i]);
            // The Plastic status is queried for each selected file, and only uncontrolled files
            // pull in their parents.
            if(!pFile.getFstat(project).isControlled())
            {
                if(vFiles[i].isDirectory() && !checkedOutDirectories.contains(vFiles[i]))
                {
                    checkedOutDirectories.add(vFiles[i]);
                }

                addNotControlledParents(vFiles[i], resourceList, project, checkedOutDirectories);
            }

            // Every selected file is appended, after any uncontrolled ancestors added just above.
            resourceList.add(vFiles[i]);
        }

        return (VirtualFile[])resourceList.toArray(new VirtualFile[resourceList.size()]);
    }

    /**
     * Walks up from resource and records each visited parent in checkedOutDirectories, whether
     * controlled or not. It stops at the first controlled parent or at the root. Example: for
     * /ws/a/b/f, with a and b uncontrolled and ws controlled, it appends a then b to resourceList
     * and records b, a and ws as directories to check out.
     */
    private static void addNotControlledParents(VirtualFile resource, List resourceList, Project project, List<VirtualFile> checkedOutDirectories) throws VcsException
    {
        VirtualFile parent = resource.getParent();

        if (parent != null)
        {
            if(!checkedOutDirectories.contains(parent))
            {
                checkedOutDirectories.add(parent);
            }

            PlasticFile pFile = PlasticFile.create(parent);

            if(!pFile.getFstat(project).isControlled())
            {
                addNotControlledParents(parent, resourceList, project, checkedOutDirectories);

                // Put parent after his own parents
                resourceList.add(parent);

                // The grandparent is recorded as well; the contains check keeps it from being
                // listed twice.
                VirtualFile grandParent = parent.getParent();

                if(grandParent != null && !checkedOutDirectories.contains(grandParent))
                {
                    checkedOutDirectories.add(grandParent);
                }
            }
        }
    }

    public static String getCorrectPath(VirtualFile vf)
    {
        // A null file or a null path gives null.
        if (vf == null || vf.getPath() == null)
        {
            return null;
        }

        return vf.getPath().replace('/', File.separatorChar);
    }

    public static String bytesToString(byte[] bytes)
    {
        if (bytes == null)
        {
            return "";
        }

        // Bytes are decoded with the platform default charset, and line separators are then
        // converted to the system one.
        String result = CharsetToolkit.bytesToString(bytes, Charset.defaultCharset());

        return StringUtil.convertLineSeparators(result, System.lineSeparator());
    }
}
