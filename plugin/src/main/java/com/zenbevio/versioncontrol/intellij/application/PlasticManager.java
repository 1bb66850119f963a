/*
 * Tracks the Plastic workspaces of a project and answers which workspace, if any, contains a given
 * file. setLocalOwnWorkspaces stores the workspace list and at once refills mRepSpecs, a map from
 * workspace GUID to repository spec, by running one workspace-info command per workspace. Lookups
 * made before that call find no workspace. Path matching compares normalized paths by whole name
 * elements, and the first workspace in list order that contains the file wins. The client version
 * is fetched on first use, cached in mCmVersion until resetCmVersion, and compared segment by
 * segment.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.codicesoftware.plastic.commands.VersionCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager
{
    public PlasticManager(Project project)
    {
        mProject = project;
        mRepSpecs = new HashMap<String, String>();
    }

    public static PlasticManager getInstance(Project project)
    {
        // One instance per project, obtained from the project's service container.
        return project.getService(PlasticManager.class);
    }

    public WorkspaceInfo[] getLocalOwnWorkspaces()
    {
        // Returns the stored array itself, which is null until setLocalOwnWorkspaces is called.
        return mLocalOwnWorkspaces;
    }

    public void setLocalOwnWorkspaces(WorkspaceInfo[] workspaces)
    {
        mLocalOwnWorkspaces = workspaces;
        updateRepositorySpecs();
    }

    public String getRepositorySpecForWkGuid(String workspaceGuid)
    {
        // Gives null for an unknown GUID and an empty string when reading the spec for that
        // workspace failed.
        return mRepSpecs.get(workspaceGuid);
    }

    public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile)
    {
        if (mLocalOwnWorkspaces == null)
        {
            return false;
        }

        for (WorkspaceInfo info : mLocalOwnWorkspaces)
        {
            String path = info.getClientPath();
            if (path != null)
            {
                // A workspace whose client path is not found in the local file system is skipped,
                // so a missing workspace folder never matches. A match is either the root itself
                // or any file beneath it.
                VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
                if (root != null)
                {
                    if (Objects.equals(root, virtualFile) || VfsUtil.isAncestor(root, virtualFile, false))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isUnderWorkspacePlasticFolder(@NotNull VirtualFile virtualFile)
    {
        WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);
        if (wkInfo == null)
        {
            return false;
        }

        // The .plastic folder inside the workspace root: client path /ws gives /ws/.plastic, which
        // matches /ws/.plastic/x but not /ws/src.
        Path wkPlasticPath = Paths.get(wkInfo.getClientPath() + File.separator + DOT_PLASTIC);
        return Paths.get(virtualFile.getPath())
                .normalize()
                .startsWith(wkPlasticPath.normalize());
    }

    public List<WorkspaceInfo> getWorkspacesForProject()
    {
        final ArrayList<WorkspaceInfo> wks = new ArrayList<WorkspaceInfo>();
        // The VCS roots are read inside a read action, and the list filled there is returned after
        // runReadAction completes. wks.contains skips a workspace already added, as judged by
        // WorkspaceInfo.equals, so two roots in one workspace add it once.
        ApplicationManager.getApplication().runReadAction(() ->
        {
            PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
            VirtualFile[] roots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(plasticVcs);
            for (VirtualFile root : roots)
            {
                WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
                if (wk != null && !wks.contains(wk))
                {
                    wks.add(wk);
                }
            }
        });
        return wks;
    }

    public WorkspaceInfo getWorkspaceForVirtualFile(VirtualFile vFile)
    {
        if (vFile == null)
        {
            return null;
        }

        if(mLocalOwnWorkspaces == null)
        {
            return null;
        }

        Path normalizedFilePath = Paths.get(vFile.getPath()).normalize();

        for (WorkspaceInfo wk : mLocalOwnWorkspaces)
        {
            String wkPath = wk.getClientPath();
            if(wkPath != null)
            {
                Path normalizedWkPath = Paths.get(wkPath).normalize();
                // Path.startsWith matches whole name elements, so /ws/a matches /ws/a/src but not
                // /ws/ab. With nested workspaces, the one earlier in the array is returned even if
                // a later one is closer.
                if (normalizedFilePath.startsWith(normalizedWkPath))
                {
                    return wk;
                }
            }
        }
        return null;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceInfo()
    {
        // The project base directory decides the workspace; the result is null when the project
        // has none.
        VirtualFile contentRoot = mProject.getBaseDir();
        if (contentRoot == null)
        {
            return null;
        }
        return getWorkspaceForVirtualFile(contentRoot);
    }

    public void resetCmVersion()
    {
        mCmVersion = null;
    }

    /**
     * The version is fetched once and then reused. A failed fetch is cached as "0.0.0" too, until
     * resetCmVersion clears it.
     */
    public boolean isClientVersionAtLeast(String requiredVersion)
    {
        if (mCmVersion == null)
        {
            mCmVersion = getCmVersion();
        }
        return isVersionAtLeast(mCmVersion, requiredVersion);
    }

    private static String getCmVersion()
    {
        try
        {
            VersionCommand versionCommand = new VersionCommand();
            versionCommand.execute();
            return versionCommand.getVersion();
        }
        catch (PlasticException e)
        {
            // A failure counts as version 0.0.0, so any requirement with a non-zero segment is
            // reported as not met.
            return "0.0.0";
        }
    }

    private static boolean isVersionAtLeast(String currentVersion, String requiredVersion)
    {
        String[] currentVersionSegments = currentVersion.split("\\.");
        String[] requiredVersionSegments = requiredVersion.split("\\.");
        int length = Math.max(currentVersionSegments.length, requiredVersionSegments.length);
        for (int i = 0; i < length; i++)
        {
            int currentVersionSegment = i < currentVersionSegments.length ? Integer.parseInt(currentVersionSegments[i]) : 0;
            int requiredVersionSegment = i < requiredVersionSegments.length ? Integer.parseInt(requiredVersionSegments[i]) : 0;
            if (currentVersionSegment != requiredVersionSegment)
            {
                return currentVersionSegment > requiredVersionSegment;
            }
        }
        return true;
    }

    private void updateRepositorySpecs()
    {
        // The map is rebuilt from scratch so GUIDs of workspaces no longer in the list do not
        // linger; a null list leaves it empty.
        mRepSpecs.clear();
        if (mLocalOwnWorkspaces == null)
        {
            return;
        }

        for (WorkspaceInfo wkInfo : mLocalOwnWorkspaces)
        {
            // One command per workspace runs here, synchronously, on whichever thread called
            // setLocalOwnWorkspaces.
            mRepSpecs.put(wkInfo.getGuid(), getRepositorySpec(wkInfo));
        }
    }

    private String getRepositorySpec(WorkspaceInfo wkInfo)
    {
        try
        {
            GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);
            WorkspaceWorkingInfo workingInfo = wwi.execute();
            return workingInfo.getRepositorySpec();
        }
        catch (PlasticException e)
        {
            // A failed lookup stores an empty string, which getRepositorySpecForWkGuid returns as
            // is, unlike the null it gives for an unknown GUID.
            return "";
        }
    }

    private final Project mProject;
    private WorkspaceInfo[] mLocalOwnWorkspaces;
    private Map<String, String> mRepSpecs;
    private String mCmVersion;

    @NonNls
    private static final String DOT_PLASTIC = ".plastic";
}
