/*
 * Connects a version control backend to the IDE and hands out its providers. Diff, checkin,
 * history, block history and annotation providers exist only while the per-project settings say
 * the integration is enabled, while change and rollback fall back to offline variants when it is
 * disabled. On activate it opens project and application message bus connections, subscribes to
 * configuration changes, app activation and async VFS events, and then runs checkBindings, which
 * queries local workspaces and decides the enabled flag. Within this class the stored flag is
 * written only by internalSetEnabled, which also refreshes the status bar widget and forces change
 * lists to be recomputed. deactivate disposes the connections that activate created, so it relies
 * on activate having run first.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.EnvironmentManager;
import com.codicesoftware.plastic.core.IProviderInfo;
import com.codicesoftware.plastic.core.PlasticConnectionException;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.BackgroundTaskQueue;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.EditFileProvider;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsDirectoryMapping;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.zenbevio.versioncontrol.intellij.application.annotation.PlasticAnnotationProvider;
import com.zenbevio.versioncontrol.intellij.application.configuration.PlasticConfigurable;
import com.zenbevio.versioncontrol.intellij.application.history.PlasticHistoryForSelectionProvider;
import com.zenbevio.versioncontrol.intellij.application.history.PlasticHistoryProvider;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.intellij.ui.PlasticStatusBar;
import com.zenbevio.versioncontrol.intellij.utils.TemporaryFilesUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both as the IDE's VCS implementation and as the provider-info object handed to
 * EnvironmentManager.initialize in the constructor.
 */
public class PlasticVcs extends AbstractVcs implements IProviderInfo
{
    private static final String VCS_NAME = "Unity Version Control";
    /**
     * Built from the display name; getKey exposes it statically so callers can identify this VCS
     * without a project instance.
     */
    private static final VcsKey ourKey = createKey(VCS_NAME);
    private static final Logger LOG = Logger.getInstance(PlasticVcs.class);

    /**
     * These three are created once in the constructor and stay available whether or not the
     * integration is enabled.
     */
    private final PlasticEditFileProvider                 mEditFileProvider;
    private final BackgroundTaskQueue                     mTaskQueue;
    private final PlasticStatusBar                        mStatusBar;

    /**
     * Both connections are non-null only between activate and deactivate, and the listeners
     * subscribed through them live exactly as long as they do.
     */
    private MessageBusConnection                          mProjectConnection;
    private MessageBusConnection                          mAppConnection;
    /**
     * The providers from here on are built lazily by their getters on first request and then
     * reused for the life of this instance.
     */
    private PlasticCheckinEnvironment                     mCheckinEnvironment;
    private PlasticRollbackEnvironment                    mRollbackEnvironment;
    private PlasticOfflineRollbackEnvironment             mOfflineRollbackEnvironment;
    private PlasticChangeProvider                         mChangeProvider;
    private PlasticOfflineChangeProvider                  mOfflineChangeProvider;
    private PlasticHistoryProvider                        mHistoryProvider;
    /**
     * Declared with the base history type but holds the PlasticHistoryForSelectionProvider built
     * in getVcsBlockHistoryProvider.
     */
    private PlasticHistoryProvider                        mHistoryForSelectionProvider;
    private PlasticAnnotationProvider                     mAnnotationProvider;
    private PlasticDiffProvider                           mDiffProvider;

    /**
     * Null until registerVfsListener runs; deactivate resets it so that a later activate registers
     * a fresh listener.
     */
    private PlasticVFSListener                            mVFSListener;
    private PlasticConfigurable                           mPlasticConfigurable;

    /**
     * Localization and the environment are initialized before any provider is built, because the
     * providers made here must exist even while the integration is disabled.
     */
    public PlasticVcs(final Project project)
    {
        super(project, VCS_NAME);
        Localization.initialize();
        EnvironmentManager.initialize(this);

        mOfflineChangeProvider = new PlasticOfflineChangeProvider(project);
        mEditFileProvider = new PlasticEditFileProvider(project);
        mStatusBar = new PlasticStatusBar();
        mTaskQueue = new BackgroundTaskQueue(project, VCS_NAME + " Operations");
    }

    public static PlasticVcs getInstance(Project project)
    {
        // Looks the instance up by display name in the project's VCS manager, so it yields null
        // when no VCS with that name is registered.
        return (PlasticVcs) ProjectLevelVcsManager.getInstance(project).findVcsByName(VCS_NAME);
    }

    @Override
    public void activate()
    {
        try
        {
            // Migration runs first so that the directory mappings read later by hasBoundModules
            // already use the current name.
            migrateOldVcsNameIfNeeded(myProject);

            mProjectConnection = myProject.getMessageBus().connect();
            mAppConnection = ApplicationManager.getApplication().getMessageBus().connect();

            // The subscriptions below need the connections opened above, so they must come after
            // the connect calls.
            registerVcsConfigurationChangeListener();
            registerApplicationActivationListener();
            registerVfsListener();

            // Decides the initial enabled state from the bound roots and the local workspaces.
            checkBindings();
        }
        finally
        {
            // Base activation sits in finally so it still happens if any of the steps above
            // throws.
            super.activate();
        }
    }

    @Override
    public void deactivate()
    {
        try
        {
            // Disposing the project connection also removes the VFS listener registered under it.
            Disposer.dispose(mProjectConnection);
            // The application connection is disconnected explicitly because it belongs to the
            // application bus rather than the project.
            mAppConnection.disconnect();
            mProjectConnection = null;
            mAppConnection = null;
            mVFSListener = null;
        }
        finally
        {
            super.deactivate();
            // Temporary files are removed after base deactivation, even if disposing the
            // connections threw.
            TemporaryFilesUtils.removeTmpFiles();
        }
    }

    @NotNull
    @Override
    public Project getProject()
    {
        return myProject;
    }

    @NotNull
    @Override
    public String getDisplayName()
    {
        return VCS_NAME;
    }

    @Nullable
    @Override
    public DiffProvider getDiffProvider()
    {
        // Returns null while disabled so the IDE offers no diff; the cached provider is kept and
        // reused if the integration is enabled again.
        if (!isEnabled())
        {
            return null;
        }

        if (mDiffProvider == null)
        {
            mDiffProvider = new PlasticDiffProvider(myProject);
        }

        return mDiffProvider;
    }

    @Nullable
    @Override
    public ChangeProvider getChangeProvider()
    {
        // While enabled the online provider is built on demand; otherwise the offline provider
        // from the constructor is returned, rebuilt here only if that field is null.
        if (isEnabled())
        {
            if (mChangeProvider == null)
            {
                mChangeProvider = new PlasticChangeProvider();
            }

            return mChangeProvider;
        }

        if (mOfflineChangeProvider == null)
        {
            mOfflineChangeProvider = new PlasticOfflineChangeProvider(myProject);
        }

        return mOfflineChangeProvider;
    }

    @NotNull
    @Override
    public EditFileProvider getEditFileProvider()
    {
        // Never null, because the constructor always creates it.
        return mEditFileProvider;
    }

    @Nullable
    @Override
    public CheckinEnvironment getCheckinEnvironment()
    {
        if (!isEnabled())
        {
            return null;
        }

        if (mCheckinEnvironment == null)
        {
            mCheckinEnvironment = new PlasticCheckinEnvironment(this);
        }

        return mCheckinEnvironment;
    }

    @Override
    @Nullable
    public RollbackEnvironment getRollbackEnvironment()
    {
        // Same online/offline split as getChangeProvider: the offline rollback environment is used
        // whenever the settings say disabled.
        if (isEnabled())
        {
            if (mRollbackEnvironment == null)
            {
                mRollbackEnvironment = new PlasticRollbackEnvironment(myProject);
            }

            return mRollbackEnvironment;
        }

        if (mOfflineRollbackEnvironment == null)
        {
            mOfflineRollbackEnvironment = new PlasticOfflineRollbackEnvironment(getProject());
        }

        return mOfflineRollbackEnvironment;
    }

    @Override
    @Nullable
    public VcsHistoryProvider getVcsHistoryProvider()
    {
        if (!isEnabled())
        {
            return null;
        }

        if (mHistoryProvider == null)
        {
            mHistoryProvider = new PlasticHistoryProvider(getProject());
        }

        return mHistoryProvider;
    }

    @Override
    @Nullable
    public VcsHistoryProvider getVcsBlockHistoryProvider()
    {
        if (!isEnabled())
        {
            return null;
        }

        if (mHistoryForSelectionProvider == null)
        {
            mHistoryForSelectionProvider = new PlasticHistoryForSelectionProvider(getProject());
        }
        return mHistoryForSelectionProvider;
    }

    @Nullable
    @Override
    public AnnotationProvider getAnnotationProvider()
    {
        if (!isEnabled())
        {
            return null;
        }

        if (mAnnotationProvider == null)
        {
            mAnnotationProvider = new PlasticAnnotationProvider(myProject);
        }

        return mAnnotationProvider;
    }

    @Nullable
    @Override
    public Configurable getConfigurable()
    {
        // The settings page is offered whether or not the integration is enabled, so it can be
        // used to turn it back on.
        if (mPlasticConfigurable == null)
        {
            mPlasticConfigurable = new PlasticConfigurable(myProject);
        }

        return mPlasticConfigurable;
    }

    public String getCmExePath()
    {
        PlasticSettings plasticSettings = PlasticSettings.getSettings(myProject);

        // Yields null when the project has no settings.
        return plasticSettings != null ? plasticSettings.getCmExePath() : null;
    }

    public static VcsKey getKey()
    {
        return ourKey;
    }

    public void runTask(Task.Backgroundable task)
    {
        // All tasks share one queue, so they run one after another in submission order.
        mTaskQueue.run(task);
    }

    public boolean isEnabled()
    {
        PlasticSettings settings = PlasticSettings.getSettings(myProject);
        // Missing settings count as disabled.
        return settings != null && settings.isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        // The offline listener is started when disabling and stopped when enabling before the
        // stored state is compared, so it follows the request even when the state doesn't change.
        // Turning off applies at once, while turning on goes through checkBindings, which may
        // still leave it disabled. Example: setEnabled(true) with the stored flag already true
        // only stops the listener and returns.
        setupOfflineChangeProviderListener(enabled);

        boolean isCurrentStateEnabled = getSettings().isEnabled();

        if (isCurrentStateEnabled == enabled)
        {
            return;
        }
        else if (!enabled)
        {
            internalSetEnabled(false);
            return;
        }

        checkBindings();
    }

    private void registerVcsConfigurationChangeListener()
    {
        // Every change to the VCS mappings reruns checkBindings, so adding or removing roots
        // re-evaluates the enabled state.
        mProjectConnection.subscribe(ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED, this::checkBindings);
    }

    private void registerVfsListener()
    {
        // Keeps a repeated activate without a deactivate in between from registering a second
        // listener.
        if (mVFSListener != null)
        {
            return;
        }

        mVFSListener = new PlasticVFSListener(myProject);
        // Passing the project connection as the parent disposable ties the listener's lifetime to
        // that connection.
        VirtualFileManager.getInstance().addAsyncFileListener(mVFSListener, mProjectConnection);
    }

    private void registerApplicationActivationListener()
    {
        mAppConnection.subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener()
        {
            @Override
            public void applicationActivated(@NotNull IdeFrame ideFrame)
            {
                // Each time an IDE window regains focus, the branch and label shown in the status
                // bar are refreshed later on the UI thread.
                ApplicationManager.getApplication().invokeLater(() -> updateStatusText());
            }
        });
    }

    private void setupOfflineChangeProviderListener(final boolean enabled)
    {
        if (mOfflineChangeProvider == null)
        {
            return;
        }

        if (!enabled)
        {
            mOfflineChangeProvider.startListener();
        }
        else
        {
            mOfflineChangeProvider.stopListener();
        }
    }

    private void checkBindings()
    {
        List<VcsException> errors = new ArrayList<>();

        // With no root mapped to this VCS, the integration is disabled quietly and no error dialog
        // is shown.
        if (!hasBoundModules())
        {
            internalSetEnabled(false);
            return;
        }

        try
        {
            WorkspaceInfo[] workspaces = QueryCommands.GetLocalWorkspaces();
            // The freshly queried workspace list is stored before the project's workspaces are
            // asked for.
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(workspaces);

            List<WorkspaceInfo> projectWorkspaces = PlasticManager.getInstance(myProject).getWorkspacesForProject();
            // Zero workspaces add one error and more than one adds another, so any outcome other
            // than exactly one workspace ends disabled. Example: two workspaces give the
            // multiple-workspace error plus the warning appended below.
            if (projectWorkspaces == null || projectWorkspaces.isEmpty())
            {
                errors.add(getNoWorkspaceError());
            }
            if (projectWorkspaces != null && projectWorkspaces.size() > 1)
            {
                errors.add(getMultipleWorkspaceError());
            }
            // Roots are checked only when the list is null or non-empty, since an empty list
            // already has its error. A root that lies outside every workspace throws and is caught
            // below as a generic error.
            if (projectWorkspaces == null || !projectWorkspaces.isEmpty())
            {
                checkOrphanModules();
            }
        }
        catch (PlasticConnectionException connEx)
        {
            logException(connEx);
            onConnectionError(connEx);
            return;
        }
        catch (PlasticException ex)
        {
            logException(ex);
            errors.add(getGenericError(ex));
        }

        if (!errors.isEmpty())
        {
            // Any error also brings a warning that the integration has been turned off, matching
            // the disable that follows.
            errors.add(getDisabledWarning());
        }

        // Enabled only when there are no errors; showErrors is called even with an empty list.
        internalSetEnabled(errors.isEmpty());
        AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));
    }

    /**
     * Throws on the first root that no known workspace contains; null roots are skipped.
     */
    private void checkOrphanModules() throws PlasticException
    {
        for (VirtualFile module : ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this))
        {
            if (module != null && PlasticManager.getInstance(myProject).getWorkspaceForVirtualFile(module) == null)
            {
                throw new PlasticException(Localization.bind("module.not.in.workspace", module.getName()));
            }
        }
    }

    private VcsException getDisabledWarning()
    {
        VcsException ex = new VcsException(Localization.bind("plastic.disabled.warning"));
        // Flagged as a warning rather than an error.
        ex.setIsWarning(true);
        return ex;
    }

    private VcsException getGenericError(PlasticException reason)
    {
        return new VcsException(Localization.bind("error.encountered", reason.getMessage()));
    }

    private VcsException getNoWorkspaceError()
    {
        return new VcsException(Localization.bind("project.not.in.workspace"));
    }

    private VcsException getMultipleWorkspaceError()
    {
        return new VcsException(Localization.bind("multiple.workspaces"));
    }

    private void internalSetEnabled(final boolean enabled)
    {
        // The status bar is updated later on the UI thread on every call, even when the stored
        // flag is unchanged.
        ApplicationManager.getApplication().invokeLater(() -> manageStatusBarControl(enabled));

        if (getSettings().isEnabled() == enabled)
        {
            return;
        }

        // Only a real change writes the setting, drops the cached file status and marks everything
        // dirty so change lists are recomputed under the new state.
        getSettings().setEnabled(enabled);

        PlasticFile.invalidateFstat(myProject);
        VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
    }

    private void manageStatusBarControl(final boolean enabled)
    {
        // Runs on the UI thread, queued through invokeLater by internalSetEnabled.
        final StatusBar statusBar = WindowManager.getInstance().getIdeFrame(myProject).getStatusBar();

        if (!enabled)
        {
            statusBar.removeWidget(mStatusBar.ID());
        }
        else
        {
            // The widget is added only if absent, so repeated enables don't add it twice.
            if (statusBar.getWidget(mStatusBar.ID()) == null)
            {
                statusBar.addWidget(mStatusBar, myProject);
            }

            updateStatusText();
        }
    }

    public void updateStatusText()
    {
        // Runs the working-info command synchronously for the current workspace; a null result or
        // any exception leaves "-" for both branch and marker.
        WorkspaceInfo wkInfo = PlasticManager.getInstance(myProject).getWorkspaceInfo();
        GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);

        try
        {
            WorkspaceWorkingInfo workingInfo = wwi.execute();

            if (workingInfo == null)
            {
                mStatusBar.setBranch("-");
                mStatusBar.setMarker("-");
                return;
            }

            // Working mode 1 means a branch is loaded, 2 means a label (marker)
            mStatusBar.setBranch(workingInfo.getWorkingMode() == 1 ? workingInfo.getWorkingObjectName() : "-");
            mStatusBar.setMarker(workingInfo.getWorkingMode() == 2 ? workingInfo.getWorkingObjectName() : "-");
        }
        catch (Exception e)
        {
            mStatusBar.setBranch("-");
            mStatusBar.setMarker("-");
            logException(e);
        }
    }

    public PlasticSettings getSettings()
    {
        return PlasticSettings.getSettings(myProject);
    }

    public void onConnectionError(PlasticConnectionException ex)
    {
        List<VcsException> errors = new ArrayList<>();

        // The connection message comes first, followed by the disabled warning; disabling happens
        // after the dialog is requested.
        errors.add(new VcsException(Localization.bind("error.connection", ex.getMessage())));
        errors.add(getDisabledWarning());

        AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));
        internalSetEnabled(false);
    }

    public boolean hasBoundModules()
    {
        // The one-element array lets the lambda pass its result out, and the roots are read under
        // a read action.
        boolean[] result = new boolean[1];
        ApplicationManager.getApplication().runReadAction(() ->
        {
            VirtualFile[] modules = ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this);
            // A null and an empty root array both count as having no bound modules.
            result[0] = modules != null && modules.length > 0;
        });

        return result[0];
    }

    public boolean isActive()
    {
        return ProjectLevelVcsManager.getInstance(myProject).checkVcsIsActive(this);
    }

    public void reloadWorkspaces()
    {
        // Only refreshes the stored workspaces; bindings aren't re-checked, and the enabled state
        // changes only on a connection failure, which disables the integration.
        try
        {
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
        }
        catch (PlasticConnectionException connEx)
        {
            logException(connEx);
            onConnectionError(connEx);
        }
        catch (PlasticException ex)
        {
            logException(ex);
            AbstractVcsHelper.getInstance(myProject).
                    showError(new VcsException(Localization.bind("error.loading.workspaces", ex.getMessage())),
                            Localization.bind("dialog.title.plastic"));
        }
    }

    public static void removeReadOnlyAttribute(final VirtualFile vFile) throws VcsException
    {
        // The Runnable can't throw IOException, so the failure is captured in this array and
        // rethrown as VcsException once the write action has finished.
        final IOException[] failure = new IOException[1];

        Runnable runnable = () ->
        {
            try
            {
                ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
            }
            catch (IOException e)
            {
                failure[0] = e;
            }
        };

        // Changing the file attribute happens inside a write action.
        ApplicationManager.getApplication().runWriteAction(runnable);

        if (failure[0] != null)
        {
            throw new VcsException(failure[0]);
        }
    }

    private void logException(Exception ex)
    {
        LOG.error("UVCS plugin detected an error: ", ex.getMessage());
        // The full stack trace goes to debug level only.
        LOG.debug("Stack trace:\n" + getStackTrace(ex));
    }

    private String getStackTrace(final Throwable ex)
    {
        final StringWriter sw = new StringWriter();
        // The writer autoflushes, and both writers are flushed before the buffered text is read.
        final PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    private void migrateOldVcsNameIfNeeded(final Project project)
    {
        final String oldName = "PlasticSCM";
        final String newName = VCS_NAME;

        ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(project);
        // Mappings under the old VCS name are rebuilt with the current name. Example: mappings A
        // under the old name and B under Git become A under the current name followed by B under
        // Git, with the rewritten ones first. Nothing is written when no mapping uses the old
        // name.
        List<VcsDirectoryMapping> newMappings = vcsManager.getDirectoryMappings().stream()
            .filter(mapping -> mapping.getVcs().equals(oldName))
            .map(mapping -> new VcsDirectoryMapping(mapping.getDirectory(), newName))
            .collect(Collectors.toList());

        if (!newMappings.isEmpty())
        {
            LOG.info("Running PlasticSCM -> Unity VCS migration for project: " + project.getName());
            // The mappings of other names are kept.
            vcsManager.getDirectoryMappings().stream().filter(mapping -> !mapping.getVcs().equals(oldName)).forEach(newMappings::add);
            vcsManager.setDirectoryMappings(newMappings);
        }
    }
}
