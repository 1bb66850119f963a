/*
 * Keeps per-project Plastic state for the plugin: the list of local workspaces, a map from
 * workspace GUID to repository spec, and lazily cached values for the cm client version and the
 * recommended version. setLocalOwnWorkspaces stores the list and then rebuilds the GUID map by
 * running one cm command per workspace. The lookups that map a file or the project base directory
 * to a workspace all go through that list, so until it is set they return null or false. The
 * client version is fetched once and reused until resetCmVersion clears it.
 */
package com.zenbevio.versioncontrol.application;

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
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticManager
{
    @NonNls
    private static final String DOT_PLASTIC = ".plastic";
    /**
     * The recommended version is read from this classpath resource under the key below.
     */
    private static final String BUILD_INFO_RESOURCE = "/build.properties";
    private static final String RECOMMENDED_CM_VERSION_KEY = "recommendedCmVersion";

    private final Project mProject;
    /**
     * Filled only by updateRepositorySpecs; a value is an empty string when the cm command for
     * that workspace failed.
     */
    private final Map<String, String> mRepSpecs;

    /**
     * Null until setLocalOwnWorkspaces is called; every lookup below treats null as no workspaces.
     */
    private WorkspaceInfo[] mLocalOwnWorkspaces;
    private String mCmVersion;
    /**
     * A null result from loading is not cached, so a missing or blank value is looked up again on
     * each call.
     */
    private String mRecommendedCmVersion;

    public PlasticManager(Project project)
    {
        mProject = project;
        mRepSpecs = new HashMap<>();
    }

    public static PlasticManager getInstance(final Project project)
    {
        return project.getService(PlasticManager.class);
    }

    public WorkspaceInfo[] getLocalOwnWorkspaces()
    {
        return mLocalOwnWorkspaces;
    }

    /**
     * Rebuilds the GUID map synchronously right after the list is stored, so the map and the list
     * always match when this returns.
     */
    public void setLocalOwnWorkspaces(final WorkspaceInfo[] workspaces)
    {
        mLocalOwnWorkspaces = workspaces;
        updateRepositorySpecs();
    }

    /**
     * Returns null for a GUID not in the current list, and an empty string when the spec could not
     * be read.
     */
    public String getRepositorySpecForWkGuid (String workspaceGuid)
    {
        return mRepSpecs.get(workspaceGuid);
    }

    public String getRecommendedCmVersion ()
    {
        if (mRecommendedCmVersion == null)
            mRecommendedCmVersion = loadRecommendedCmVersion();

        return mRecommendedCmVersion;
    }

    /**
     * A file counts as under a root when it is the workspace root itself or a descendant of it;
     * roots that the virtual file system cannot find are skipped.
     */
    public boolean isUnderPlasticRoot(@NotNull VirtualFile virtualFile)
    {
        if (mLocalOwnWorkspaces == null)
            return false;

        for (WorkspaceInfo info : mLocalOwnWorkspaces)
        {
            String path = info.getClientPath();
            if (null == path)
                continue;

            VirtualFile root = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
            if (root != null && (Objects.equals(root, virtualFile) || VfsUtil.isAncestor(root, virtualFile, false)))
                return true;
        }

        return false;
    }

    /**
     * Finds the owning workspace first, then checks the file against that workspace's .plastic
     * folder: with workspace /w, /w/.plastic/x gives true and /w/src gives false.
     */
    public boolean isUnderWorkspacePlasticFolder(@NotNull final VirtualFile virtualFile)
    {
        final WorkspaceInfo wkInfo = getWorkspaceForVirtualFile(virtualFile);
        if (wkInfo == null)
            return false;

        // Both paths are normalized so "." or ".." segments do not defeat the prefix test.
        final Path wkPlasticPath = Paths.get(wkInfo.getClientPath() + File.separator + DOT_PLASTIC);
        return Paths.get(virtualFile.getPath())
                .normalize()
                .startsWith(wkPlasticPath.normalize());
    }

    /**
     * Runs under a read action because it reads the project's VCS roots; duplicates are dropped by
     * contains, which relies on WorkspaceInfo equality.
     */
    public List<WorkspaceInfo> getWorkspacesForProject()
    {
        final ArrayList<WorkspaceInfo> wks = new ArrayList<>();
        ApplicationManager.getApplication().runReadAction(() -> {
            PlasticVcs plasticVcs = PlasticVcs.getInstance(mProject);
            VirtualFile[] roots = ProjectLevelVcsManager.getInstance(mProject).getRootsUnderVcs(plasticVcs);
            for (VirtualFile root : roots)
            {
                final WorkspaceInfo wk = getWorkspaceForVirtualFile(root);
                if (wk == null)
                    continue;

                if (!wks.contains(wk))
                    wks.add(wk);
            }
        });

        return wks;
    }

    /**
     * Returns the first workspace in array order whose client path is a prefix of the file path.
     * Path.startsWith compares whole name elements, so /ws2/a does not match a workspace at /ws.
     */
    public WorkspaceInfo getWorkspaceForVirtualFile(final VirtualFile vFile)
    {
        if (vFile == null)
            return null;

        if (mLocalOwnWorkspaces == null)
            return null;

        final Path normalizedFilePath = Paths
                .get(vFile.getPath())
                .normalize();

        for (WorkspaceInfo wk : mLocalOwnWorkspaces)
        {
            final String wkPath = wk.getClientPath();
            if (wkPath == null)
                continue;

            final Path normalizedWkPath =
                    Paths.get(wkPath).normalize();

            if (normalizedFilePath.startsWith(normalizedWkPath))
                return wk;
        }

        return null;
    }

    @Nullable
    public WorkspaceInfo getWorkspaceInfo ()
    {
        // The project base directory stands for the whole project here; null when the project has
        // none.
        final VirtualFile contentRoot = mProject.getBaseDir();

        if (contentRoot == null)
            return null;

        return getWorkspaceForVirtualFile(contentRoot);
    }

    /**
     * The next isClientVersionAtLeast call runs the cm version command again.
     */
    public void resetCmVersion()
    {
        mCmVersion = null;
    }

    /**
     * Example: a cached "7.0.16" checked against "7.0.2" compares 7 with 7, 0 with 0, then 16 with
     * 2, and returns true.
     */
    public boolean isClientVersionAtLeast(String requiredVersion)
    {
        if (mCmVersion == null)
            mCmVersion = getCmVersion();

        return isVersionAtLeast(mCmVersion, requiredVersion);
    }

    private static String getCmVersion()
    {
        try {
            VersionCommand versionCommand = new VersionCommand();
            versionCommand.execute();
            return versionCommand.getVersion();
        } catch (PlasticException e) {
            // Because failure gives "0.0.0", any required version above zero counts as not met.
            return "0.0.0"; // Assume an old version
        }
    }

    /**
     * Compares dot-separated segments as integers, left to right, and stops at the first
     * difference. A missing segment counts as 0, so "1.2" equals "1.2.0". Each segment must be a
     * decimal integer; otherwise Integer.parseInt throws NumberFormatException.
     */
    private static boolean isVersionAtLeast(String currentVersion, String requiredVersion) {
        String[] currentVersionSegments = currentVersion.split("\\.");
        String[] requiredVersionSegments = requiredVersion.split("\\.");
        int length = Math.max(currentVersionSegments.length, requiredVersionSegments.length);

        for (int i = 0; i < length; i++) {
            int currentVersionSegment = i < currentVersionSegments.length ? Integer.parseInt(currentVersionSegments[i]) : 0;
            int requiredVersionSegment = i < requiredVersionSegments.length ? Integer.parseInt(requiredVersionSegments[i]) : 0;

            if (currentVersionSegment != requiredVersionSegment) {
                return currentVersionSegment > requiredVersionSegment;
            }
        }

        return true; // versions are equal
    }

    /**
     * Returns null when the resource is missing, the key is absent or blank, or reading fails; the
     * stream is closed by try-with-resources.
     */
    private static String loadRecommendedCmVersion() {
        Properties properties = new Properties();
        try (InputStream stream = PlasticManager.class.getResourceAsStream(BUILD_INFO_RESOURCE)) {
            if (stream == null) {
                return null;
            }

            properties.load(stream);
            String value = properties.getProperty(RECOMMENDED_CM_VERSION_KEY, null);

            if (value == null) {
                return null;
            }

            // The value is trimmed so that a value of only whitespace is treated as absent.
            value = value.trim();

            if (value.isEmpty()) {
                return null;
            }

            return value;
        } catch (IOException e) {
            return null;
        }
    }

    private void updateRepositorySpecs()
    {
        // Cleared first so GUIDs from a previous workspace list do not stay in the map.
        mRepSpecs.clear();

        if (mLocalOwnWorkspaces == null)
            return;

        for (WorkspaceInfo wkInfo : mLocalOwnWorkspaces)
            mRepSpecs.put(
                    wkInfo.getGuid(),
                    getRepositorySpec(wkInfo));
    }

    /**
     * Any PlasticException from the working-info command becomes an empty string instead of
     * propagating.
     */
    private String getRepositorySpec(final WorkspaceInfo wkInfo)
    {
        try
        {
            GetWorkspaceWorkingInfoCommand wwi =
                    new GetWorkspaceWorkingInfoCommand(wkInfo);

            final WorkspaceWorkingInfo workingInfo = wwi.execute();

            return workingInfo.getRepositorySpec();
        }
        catch (PlasticException e)
        {
            return "";
        }
    }
}
