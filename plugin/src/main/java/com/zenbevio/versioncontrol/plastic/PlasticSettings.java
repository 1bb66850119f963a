/*
 * Holds the per-project plugin settings (enabled flag, path to the cm executable and two revert
 * flags) and lets the IDE persist them into the workspace file. getState hands the IDE this same
 * object to save, and loadState copies a loaded bean's values onto it. Changing the path, or
 * switching the plugin back on, calls PlasticShell.endShell through onSettingsChanged. Switching
 * it back on also replays the VcsOperationLog. When no path has been stored, the constructor finds
 * one by checking fixed, OS-specific folders on disk.
 */
package com.zenbevio.versioncontrol.plastic;

import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.VcsOperationLog;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Stored under the name "Plastic.Settings" in the project's workspace file, so the values belong
 * to one project.
 */
@State(name = "Plastic.Settings",
        storages = {
                @Storage("$WORKSPACE_FILE$")
        }
)
public class PlasticSettings implements PersistentStateComponent<PlasticSettings> {
    // Folders checked in this order on Windows; the first one that holds cm.exe is used.
    @NonNls
    private static final String[] DEFAULT_WINDOWS_PATHS = {"C:\\Archivos de Programa\\PlasticSCM5\\client",
            "C:\\Program Files\\PlasticSCM5\\client"};
    // Folders checked in this order on other systems; the first one that holds cm is used.
    @NonNls
    private static final String[] DEFAULT_UNIX_PATHS = {"/usr/bin", "/opt/plasticscm5/client", "/usr/local/bin"};
    @NonNls
    private static final String DEFAULT_UNIX_PLASTIC = "cm";
    @NonNls
    private static final String DEFAULT_WINDOWS_PLASTIC = "cm.exe";

    // Starts true; only turning it back on from false has side effects.
    private boolean mbEnabled;
    private String mPath;
    private boolean mbRevertUnchanged;
    private boolean mbRevertBeforeUpdate;

    // Null for beans built by the no-argument constructor, set for the instance the project
    // service returns.
    private final Project mProject;

    // Fetches the project-level service instance, so all callers for one project share the same
    // settings object.
    public static PlasticSettings getSettings(final Project project) {
        return project.getService(PlasticSettings.class);
    }

    public PlasticSettings() {
        this(null);
    }

    // Defaults: enabled, both revert flags on, and a path found by checking the disk, so every
    // construction touches the file system.
    public PlasticSettings(final Project project) {
        mProject = project;
        mbEnabled = true;
        mbRevertUnchanged = true;
        mbRevertBeforeUpdate = true;
        mPath = getDefaultPlasticPath();
    }

    @Override
    public PlasticSettings getState() {
        // Returning this makes the serializer read the live fields directly.
        return this;
    }

    @Override
    public void loadState(@NotNull PlasticSettings state) {
        // Copies values into this instance instead of replacing it, so existing references to the
        // service see the loaded values.
        XmlSerializerUtil.copyBean(state, this);
    }

    public boolean isEnabled() {
        return mbEnabled;
    }

    public void setEnabled(boolean enabled) {
        // Setting the same value again returns early, so the shell is not restarted for no change.
        if (mbEnabled == enabled)
            return;

        mbEnabled = enabled;

        // Disabling only records the flag; nothing is ended or replayed.
        if (!mbEnabled)
            return;

        onSettingsChanged();

        // Runs only after the shell has been ended.
        VcsOperationLog.getInstance(mProject).replayLog();
    }

    public String getCmExePath() {
        return mPath;
    }

    public void setCmExePath(String path) {
        // Returns early only when the new path equals the old one; a null old path always falls
        // through. For example "cm" to "cm" returns, but null to "cm" applies.
        if (mPath != null && mPath.equals(path))
            return;

        mPath = path;
        // A bean the state loader builds with the no-argument constructor has no project and
        // nothing to reset.
        if (mProject == null)
            return;
        // The cm version is reset before the shell is ended.
        PlasticManager.getInstance(mProject).resetCmVersion();

        onSettingsChanged();
    }

    public boolean getNeedRevertUnchanged() {
        return mbRevertUnchanged;
    }

    // A plain store with no shell restart, unlike the path and enabled setters.
    public void setNeedRevertUnchanged(final boolean bRevertUnchanged) {
        mbRevertUnchanged = bRevertUnchanged;
    }

    public boolean getRevertBeforeUpdate() {
        return mbRevertBeforeUpdate;
    }

    public void setRevertBeforeUpdate(final boolean bRevertBeforeUpdate) {
        mbRevertBeforeUpdate = bRevertBeforeUpdate;
    }

    public void onSettingsChanged() {
        cleanShell();
    }

    public static String getDefaultPlasticPath() {
        // Example: on a non-Windows system this checks /usr/bin/cm, then
        // /opt/plasticscm5/client/cm, then /usr/local/bin/cm. If none of them exists, it returns
        // the bare name "cm".
        String[] paths = SystemInfo.isWindows ? DEFAULT_WINDOWS_PATHS : DEFAULT_UNIX_PATHS;
        String cmpath = SystemInfo.isWindows ? DEFAULT_WINDOWS_PLASTIC : DEFAULT_UNIX_PLASTIC;

        for (String p : paths) {
            final File f = new File(p, cmpath);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }
        return cmpath;
    }

    // Checks the disk again on each call, so the result can change when files appear or disappear;
    // a null stored path gives false.
    public boolean isDefaultPath() {
        String currentPath = getCmExePath();
        String defaultPath = getDefaultPlasticPath();

        return currentPath != null && currentPath.equals(defaultPath);
    }

    private void cleanShell() {
        try {
            PlasticShell.endShell();
        } catch (final Exception exception) {
            // Any exception from ending the shell is shown in an error dialog and not rethrown.
            Messages.showErrorDialog(exception.getMessage(), Localization.bind("plastic.exception"));
        }
    }
}
