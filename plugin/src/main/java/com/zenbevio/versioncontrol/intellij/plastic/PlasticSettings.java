/*
 * Holds the per-project plugin options: enabled flag, path to the cm executable and two revert
 * choices. The IDE persists them in the workspace file through getState and loadState. Changing
 * the enabled flag or the executable path ends the shared PlasticShell. Re-enabling also replays
 * the project's operation log. The default executable path comes from probing a fixed list of
 * install folders for the current OS.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.zenbevio.versioncontrol.intellij.application.PlasticManager;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.VcsOperationLog;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@State(name = "Plastic.Settings",
       storages = {  @Storage("$WORKSPACE_FILE$")  }
)

public class PlasticSettings implements PersistentStateComponent<PlasticSettings>
{
    // Leaves mProject null; setEnabled and setCmExePath later pass that field to project-scoped
    // lookups.
    public PlasticSettings()
    {
        this(null);
    }

    // Defaults are enabled with both revert options on. The executable path comes from
    // getDefaultPlasticPath, so construction checks the file system.
    public PlasticSettings(final Project project)
    {
        super();

        mProject = project;
        mbEnabled = true;
        mbRevertUnchanged = true;
        mbRevertBeforeUpdate = true;

        mPath = getDefaultPlasticPath();
    }

    // The IDE serializes this live instance directly rather than a separate state object.
    @Override
    public PlasticSettings getState()
    {
        return this;
    }

    // Copies the saved values into this instance, so existing references to it see them.
    @Override
    public void loadState(@NotNull final PlasticSettings state)
    {
        XmlSerializerUtil.copyBean(state, this);
    }

    public boolean isEnabled()
    {
        return mbEnabled;
    }

    // An unchanged value returns at once. Turning the flag off only stores it. Turning it on ends
    // the shell and then asks the project's VcsOperationLog to replay its log.
    public void setEnabled(final boolean enabled)
    {
        if (mbEnabled == enabled)
            return;

        mbEnabled = enabled;
        if (!mbEnabled)
            return;

        onSettingsChanged();

        VcsOperationLog.getInstance(mProject).replayLog();
    }

    public String getCmExePath()
    {
        return mPath;
    }

    // An equal path returns early, and a null current path always counts as a change. A new path
    // resets the cm version held by PlasticManager before ending the shell.
    public void setCmExePath(final String path)
    {
        if (mPath != null && mPath.equals(path))
            return;

        mPath = path;

        PlasticManager.getInstance(mProject).resetCmVersion();
        onSettingsChanged();
    }

    public boolean getNeedRevertUnchanged()
    {
        return mbRevertUnchanged;
    }

    // Plain setter; unlike the enabled flag and path, it does not end the shell.
    public void setNeedRevertUnchanged(final boolean bRevertUnchanged)
    {
        mbRevertUnchanged = bRevertUnchanged;
    }

    public boolean getRevertBeforeUpdate()
    {
        return mbRevertBeforeUpdate;
    }

    public void setRevertBeforeUpdate(final boolean bRevertBeforeUpdate)
    {
        mbRevertBeforeUpdate = bRevertBeforeUpdate;
    }

    // Public so callers outside can force the shell to end; the two change-tracking setters above
    // also go through it.
    public void onSettingsChanged()
    {
        cleanShell();
    }

    // Tries each install folder for the OS in array order and returns the first existing
    // executable as an absolute path. If none exists, the bare name is returned.
    public static String getDefaultPlasticPath()
    {
        String[] paths = SystemInfo.isWindows ? DEFAULT_WINDOWS_PATHS :
                DEFAULT_UNIX_PATHS;

        String cmpath = SystemInfo.isWindows ?
                DEFAULT_WINDOWS_PLASTIC :
                DEFAULT_UNIX_PLASTIC;

        // For example, on Linux with only /opt/plasticscm5/client/cm present, /usr/bin/cm is tried
        // first and the result is /opt/plasticscm5/client/cm.
        for (String p : paths)
        {
            File f = new File(p, cmpath);
            if (f.exists())
            {
                return f.getAbsolutePath();
            }
        }

        // Guess that it is in the path
        return cmpath;
    }

    // The default is recomputed on each call, so the answer follows the file system at that
    // moment. A null stored path gives false.
    public boolean isDefaultPath()
    {
        String currentPath = getCmExePath();
        String defaultPath =  getDefaultPlasticPath();

        return (currentPath != null && currentPath.equals(defaultPath));
    }

    // An exception from ending the shell is shown in an error dialog instead of propagating to the
    // setter that called it.
    private void cleanShell()
    {
        try
        {
            PlasticShell.endShell();
        }
        catch(Exception ex)
        {
            Messages.showErrorDialog(ex.getMessage(), Localization.bind("plastic.exception"));
        }
    }

    // Returns the project's registered service instance, which is the one the IDE persists.
    public static PlasticSettings getSettings(final Project project)
    {
        return project.getService(PlasticSettings.class);
    }//getSettings

    //----------------------------------------------------------------------

    private final Project mProject;
    private boolean mbEnabled;
    private String mPath;
    private boolean mbRevertUnchanged;
    private boolean mbRevertBeforeUpdate;

    // Order matters: the first folder containing the executable wins.
    @NonNls
    private static final String[] DEFAULT_WINDOWS_PATHS = {
            "C:\\Archivos de Programa\\PlasticSCM5\\client",
            "C:\\Program Files\\PlasticSCM5\\client"
    };

    @NonNls
    private static final String[] DEFAULT_UNIX_PATHS = {
            "/usr/bin",
            "/opt/plasticscm5/client",
            "/usr/local/bin",
    };

    @NonNls
    private static final String DEFAULT_UNIX_PLASTIC = "cm";

    @NonNls
    private static final String DEFAULT_WINDOWS_PLASTIC = "cm.exe";
}//PlasticSettings
