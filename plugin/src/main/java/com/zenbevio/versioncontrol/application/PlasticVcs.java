/*
 * Connects Unity Version Control to the IDE's VCS framework for one project. It hands out diff,
 * change, checkin, rollback, history and annotation providers, building each on first request and
 * returning null or an offline variant while the plugin is disabled in PlasticSettings. activate
 * opens a project and an application message bus connection and registers listeners on them, and
 * deactivate releases both. Turning the plugin on goes through checkBindings. That method reloads
 * local workspaces, requires exactly one workspace for the project and a workspace for every VCS
 * root, shows any errors, and only then stores the enabled flag through internalSetEnabled.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.EnvironmentManager;
import com.codicesoftware.plastic.core.IProviderInfo;
import com.codicesoftware.plastic.core.PlasticConnectionException;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandListener;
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
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.io.ReadOnlyAttributeUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.zenbevio.versioncontrol.intellij.application.annotation.PlasticAnnotationProvider;
import com.zenbevio.versioncontrol.application.configuration.PlasticConfigurable;
import com.zenbevio.versioncontrol.intellij.application.history.PlasticHistoryForSelectionProvider;
import com.zenbevio.versioncontrol.intellij.application.history.PlasticHistoryProvider;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.ui.statusBar.PlasticStatusBar;
import com.zenbevio.versioncontrol.ui.statusBar.PlasticStatusBarWidgetFactory;
import com.zenbevio.versioncontrol.utils.TemporaryFilesUtils;
import com.zenbevio.versioncontrol.intellij.application.PlasticChangeProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also acts as the IProviderInfo passed to EnvironmentManager in the constructor, supplying the cm
 * executable path from the project settings.
 */
public class PlasticVcs extends AbstractVcs implements IProviderInfo {
    private static final String VCS_NAME = "Unity Version Control";
    /**
     * Created once from the display name and returned by getKey.
     */
    private static final VcsKey ourKey = createKey(VCS_NAME);
    private static final Logger LOG = Logger.getInstance(PlasticVcs.class);


    private final PlasticEditFileProvider mEditFileProvider;
    private final BackgroundTaskQueue mTaskQueue;
    /**
     * Set in activate and cleared in deactivate; the register helpers subscribe through these, so
     * they can only run after both connections are opened.
     */
    private MessageBusConnection mProjectConnection;
    private MessageBusConnection mAppConnection;
    /**
     * The provider fields below start null and are filled by their getters on first use. Nothing
     * here resets them when the plugin is disabled, so a cached online provider is reused after
     * re-enabling.
     */
    private PlasticCheckinEnvironment mCheckinEnvironment;
    private PlasticRollbackEnvironment mRollbackEnvironment;
    private PlasticOfflineRollbackEnvironment mOfflineRollbackEnvironment;
    private PlasticChangeProvider mChangeProvider;
    private PlasticOfflineChangeProvider mOfflineChangeProvider;
    private PlasticHistoryProvider mHistoryProvider;
    private PlasticHistoryProvider mHistoryForSelectionProvider;
    private PlasticAnnotationProvider mAnnotationProvider;
    private PlasticDiffProvider mDiffProvider;
    /**
     * Created by registerVfsListener and also handed to the command listener; deactivate nulls it
     * so the next activation builds a new one.
     */
    private PlasticVFSListener mVFSListener;
    private PlasticConfigurable mPlasticConfigurable;

    /**
     * Localization and the Plastic environment are initialized before any provider exists. The
     * offline change provider is built eagerly so setEnabled can start or stop its listener before
     * getChangeProvider is ever called.
     */
    public PlasticVcs(Project project) {
        super(project, VCS_NAME);
        Localization.initialize();
        EnvironmentManager.initialize(this);
        mOfflineChangeProvider = new PlasticOfflineChangeProvider(project);
        mEditFileProvider = new PlasticEditFileProvider(project);
        // Tasks passed to runTask run in the background through this queue, one after another,
        // under this title.
        mTaskQueue = new BackgroundTaskQueue(project, VCS_NAME + " Operations");
    }

    public static PlasticVcs getInstance(Project project) {
        // Yields null when no VCS of this name is registered for the project; the cast assumes the
        // registered instance is this class.
        return (PlasticVcs) ProjectLevelVcsManager.getInstance(project).findVcsByName(VCS_NAME);
    }

    @Override
    public void activate() {
        try {
            // Migration runs before any listener is registered, so the mapping change it makes
            // does not reach the configuration-change listener.
            migrateOldVcsNameIfNeeded(myProject);

            mProjectConnection = myProject.getMessageBus().connect();
            mAppConnection = ApplicationManager.getApplication().getMessageBus().connect();
            registerVcsConfigurationChangeListener();
            registerApplicationActivationListener();
            // Must come before registerCommandListener, which passes mVFSListener to the command
            // listener; in the opposite order it would receive null.
            registerVfsListener();
            registerCommandListener();
        }
        finally {
            // The base activation runs even if a migration or registration step throws.
            super.activate();
        }
    }

    @Override
    public void deactivate() {
        try {
            // Both connections are set only between activate and deactivate. Disposing the project
            // connection also removes the VFS listener registered under it.
            Disposer.dispose(mProjectConnection);
            mAppConnection.disconnect();
            mProjectConnection = null;
            mAppConnection = null;

            mVFSListener = null;
        }
        finally {
            // Base deactivation and temporary file cleanup run even if releasing the connections
            // throws.
            super.deactivate();
            TemporaryFilesUtils.removeTmpFiles();
        }
    }

    @Override
    public @NotNull Project getProject() {
        return myProject;
    }

    @Override
    public @NotNull String getDisplayName() {
        return VCS_NAME;
    }

    @Override
    public DiffProvider getDiffProvider() {
        // Returning null tells the IDE that diffing is unavailable while the plugin is disabled;
        // the same pattern is used by the checkin, history and annotation getters.
        if (!isEnabled()) {
            return null;
        }

        if (mDiffProvider == null) {
            mDiffProvider = new PlasticDiffProvider(myProject);
        }
        return mDiffProvider;
    }

    @Override
    public @Nullable ChangeProvider getChangeProvider() {
        // A disabled project still gets a change provider: the offline one, which normally already
        // exists from the constructor.
        if (isEnabled()) {
            if (mChangeProvider == null) {
                mChangeProvider = new PlasticChangeProvider();
            }
            return mChangeProvider;
        }
        else {
            if (mOfflineChangeProvider == null) {
                mOfflineChangeProvider = new PlasticOfflineChangeProvider(myProject);
            }
            return mOfflineChangeProvider;
        }
    }

    @Override
    public @NotNull EditFileProvider getEditFileProvider() {
        return mEditFileProvider;
    }

    @Override
    public @Nullable CheckinEnvironment getCheckinEnvironment() {
        if (!isEnabled()) {
            return null;
        }

        if (mCheckinEnvironment == null) {
            mCheckinEnvironment = new PlasticCheckinEnvironment(this);
        }
        return mCheckinEnvironment;
    }

    @Override
    public @Nullable RollbackEnvironment getRollbackEnvironment() {
        // Rollback follows the same split: online provider when enabled, offline one otherwise,
        // each built on first request.
        if (isEnabled()) {
            if (mRollbackEnvironment == null) {
                mRollbackEnvironment = new PlasticRollbackEnvironment(myProject);
            }
            return mRollbackEnvironment;
        }
        else {
            if (mOfflineRollbackEnvironment == null) {
                mOfflineRollbackEnvironment = new PlasticOfflineRollbackEnvironment(getProject());
            }
            return mOfflineRollbackEnvironment;
        }
    }

    @Override
    public @Nullable VcsHistoryProvider getVcsHistoryProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mHistoryProvider == null) {
            mHistoryProvider = new PlasticHistoryProvider(getProject());
        }
        return mHistoryProvider;
    }

    @Override
    public @Nullable VcsHistoryProvider getVcsBlockHistoryProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mHistoryForSelectionProvider == null) {
            // The block-history provider is a PlasticHistoryForSelectionProvider kept in a field
            // typed as its base PlasticHistoryProvider.
            mHistoryForSelectionProvider = new PlasticHistoryForSelectionProvider(getProject());
        }
        return mHistoryForSelectionProvider;
    }

    @Override
    public AnnotationProvider getAnnotationProvider() {
        if (!isEnabled()) {
            return null;
        }

        if (mAnnotationProvider == null) {
            mAnnotationProvider = new PlasticAnnotationProvider(myProject);
        }
        return mAnnotationProvider;
    }

    @Override
    public Configurable getConfigurable() {
        // Unlike the providers, the settings page is returned even while the plugin is disabled.
        if (mPlasticConfigurable == null) {
            mPlasticConfigurable = new PlasticConfigurable(myProject);
        }
        return mPlasticConfigurable;
    }

    @Override
    public String getCmExePath() {
        // Part of IProviderInfo; yields null when the project has no Plastic settings.
        PlasticSettings plasticSettings = PlasticSettings.getSettings(myProject);
        return plasticSettings != null ? plasticSettings.getCmExePath() : null;
    }

    public static VcsKey getKey() {
        return ourKey;
    }

    public void runTask(Task.Backgroundable task) {
        mTaskQueue.run(task);
    }

    public boolean isEnabled() {
        // Missing settings count as disabled.
        PlasticSettings settings = PlasticSettings.getSettings(myProject);
        return settings != null && settings.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // The offline listener is toggled on every call, even when the stored flag already matches
        // the request. Turning off is applied at once. Turning on goes through checkBindings,
        // which may show errors and leave the plugin off. For example, setEnabled(true) on a
        // project whose root lies in two workspaces shows the multiple-workspaces error and stays
        // disabled.
        setupOfflineChangeProviderListener(enabled);

        if (PlasticSettings.getSettings(myProject).isEnabled() == enabled) {
            return;
        }

        if (!enabled) {
            internalSetEnabled(false);
            return;
        }

        checkBindings();
    }

    public void updateStatusBar() {
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(myProject);
        StatusBarWidget widget = statusBar.getWidget(PlasticStatusBarWidgetFactory.WIDGET_ID);
        // Only a PlasticStatusBar widget is refreshed; any other widget under that id is left
        // alone.
        if (widget instanceof PlasticStatusBar plasticStatusBar) {
            plasticStatusBar.update(myProject);
        }
    }

    public boolean hasUvcsMapping() {
        // True if any directory mapping names this VCS, matched by the VCS name string.
        return ProjectLevelVcsManager.getInstance(myProject).getDirectoryMappings().stream()
                .anyMatch(m -> m.getVcs().equals(VCS_NAME));
    }

    private void registerVcsConfigurationChangeListener() {
        // Bindings are re-validated on every VCS configuration change, so adding or removing a
        // mapping can enable or disable the plugin.
        mProjectConnection.subscribe(ProjectLevelVcsManager.VCS_CONFIGURATION_CHANGED,
                this::checkBindings);
    }

    private void registerCommandListener() {
        mProjectConnection.subscribe(CommandListener.TOPIC,
                new PlasticCommandListener(mVFSListener, myProject));
    }

    private void registerVfsListener() {
        // Keeps a second call within one activation from registering another listener.
        if (mVFSListener != null) {
            return;
        }

        mVFSListener = new PlasticVFSListener(myProject);
        // Using the project connection as parent disposable ties the listener to that connection,
        // so disposing it in deactivate removes the listener.
        VirtualFileManager.getInstance().addAsyncFileListener(mVFSListener, mProjectConnection);
    }

    private void registerApplicationActivationListener() {
        // Subscribed on the application bus; the status bar is refreshed each time an IDE window
        // is activated, until deactivate disconnects.
        mAppConnection.subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {
            @Override
            public void applicationActivated(@NotNull IdeFrame ideFrame) {
                updateStatusBar();
            }
        });
    }

    private void setupOfflineChangeProviderListener(boolean enabled) {
        // The offline listener runs only while the plugin is disabled: it is started when
        // disabling and stopped when enabling.
        if (mOfflineChangeProvider == null) {
            return;
        }

        if (!enabled) {
            mOfflineChangeProvider.startListener();
            return;
        }

        mOfflineChangeProvider.stopListener();
    }

    private void checkBindings() {
        // Errors are collected rather than thrown, so every problem appears in one dialog.
        // Workspaces are reloaded first so getWorkspacesForProject works on the current local
        // list.
        List<VcsException> errors = new ArrayList<>();
        try {
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
            List<WorkspaceInfo> projectWorkspaces = PlasticManager.getInstance(myProject).getWorkspacesForProject();
            // A null list records the no-workspace error and still runs the orphan check, while an
            // empty list skips it. Example: two workspaces plus a root outside both gives the
            // multiple-workspaces error, then the generic error raised by checkOrphanModules.
            if (projectWorkspaces == null || projectWorkspaces.isEmpty()) {
                errors.add(getNoWorkspaceError());
            }
            if (projectWorkspaces != null && projectWorkspaces.size() > 1) {
                errors.add(getMultipleWorkspaceError());
            }
            if (projectWorkspaces == null || !projectWorkspaces.isEmpty()) {
                checkOrphanModules();
            }
        }
        catch (PlasticConnectionException connEx) {
            // A connection failure returns early: onConnectionError shows its own dialog and
            // disables, so the dialog below is not shown as well.
            logException(connEx);
            onConnectionError(connEx);
            return;
        }
        catch (PlasticException ex) {
            logException(ex);
            errors.add(getGenericError(ex));
        }

        if (!errors.isEmpty()) {
            // The disabled warning is added last, after the actual errors.
            errors.add(getDisabledWarning());
            AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));
        }

        // Enables only with at least one VCS root and no errors; in every other case the plugin is
        // forced off, including a single valid workspace with no mapped roots.
        internalSetEnabled(hasBoundModules() && errors.isEmpty());
    }

    private void checkOrphanModules()
            throws PlasticException {
        // Throws on the first root under this VCS that lies in no known workspace, naming that
        // root; null roots are skipped.
        for (VirtualFile module : ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this)) {
            if ((module != null) && PlasticManager.getInstance(myProject).getWorkspaceForVirtualFile(module) == null) {
                throw new PlasticException(Localization.bind("module.not.in.workspace", module.getName()));
            }
        }
    }

    private VcsException getDisabledWarning() {
        VcsException ex = new VcsException(Localization.bind("plastic.disabled.warning"));
        // Flagged as a warning so the dialog lists it apart from the real errors.
        ex.setIsWarning(true);
        return ex;
    }

    private VcsException getGenericError(PlasticException reason) {
        return new VcsException(Localization.bind("error.encountered", reason.getMessage()));
    }

    private VcsException getNoWorkspaceError() {
        return new VcsException(Localization.bind("project.not.in.workspace"));
    }

    private VcsException getMultipleWorkspaceError() {
        return new VcsException(Localization.bind("multiple.workspaces"));
    }

    private void internalSetEnabled(boolean enabled) {
        // No-op when the flag already matches. Otherwise cached file status is invalidated and
        // every file is marked dirty, so changes are recomputed by whichever change provider the
        // new state selects, and the status bar reflects the new state.
        if (PlasticSettings.getSettings(myProject).isEnabled() == enabled) {
            return;
        }
        PlasticSettings.getSettings(myProject).setEnabled(enabled);
        PlasticFile.invalidateFstat(myProject);
        VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
        updateStatusBar();
    }

    /**
     * Shows the connection error followed by the disabled warning, then turns the plugin off.
     */
    public void onConnectionError(PlasticConnectionException ex) {
        List<VcsException> errors = new ArrayList<>();
        errors.add(new VcsException(Localization.bind("error.connection", ex.getMessage())));
        errors.add(getDisabledWarning());
        AbstractVcsHelper.getInstance(myProject).showErrors(errors, Localization.bind("dialog.title.plastic"));

        internalSetEnabled(false);
    }

    public boolean hasBoundModules() {
        // The roots query runs inside a read action, and the one-element array carries the answer
        // out of the lambda; a null root array counts as no roots.
        final boolean[] result = new boolean[1];

        ApplicationManager.getApplication().runReadAction(() -> {
            VirtualFile[] modules = ProjectLevelVcsManager.getInstance(myProject).getRootsUnderVcs(this);
            result[0] = modules != null && modules.length > 0;
        });

        return result[0];
    }

    public boolean isActive() {
        return ProjectLevelVcsManager.getInstance(myProject).checkVcsIsActive(this);
    }

    public void reloadWorkspaces() {
        // Only the local workspace list is refreshed; bindings are not re-checked and the enabled
        // flag changes only when a connection failure disables the plugin through
        // onConnectionError.
        try {
            PlasticManager.getInstance(myProject).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
        }
        catch (PlasticConnectionException connEx) {
            logException(connEx);
            onConnectionError(connEx);
        }
        catch (PlasticException ex) {
            logException(ex);
            AbstractVcsHelper.getInstance(myProject).showError(
                    new VcsException(Localization.bind("error.loading.workspaces", ex.getMessage())),
                    Localization.bind("dialog.title.plastic"));
        }
    }

    public static void removeReadOnlyAttribute(final VirtualFile vFile) throws VcsException {
        // An IOException cannot leave the write-action lambda, so it is kept in this one-element
        // array and rethrown as a VcsException after the action ends.
        IOException[] ex = new IOException[1];

        ApplicationManager.getApplication().runWriteAction(() -> {
            try {
                ReadOnlyAttributeUtil.setReadOnlyAttribute(vFile, false);
            }
            catch (IOException e) {
                ex[0] = e;
            }
        });

        if (ex[0] != null) {
            throw new VcsException(ex[0]);
        }
    }

    private void logException(Exception ex) {
        LOG.error("UVCS plugin detected an error: ", ex.getMessage());
        // The full stack trace goes only to the debug log.
        LOG.debug("Stack trace:\n" + getStackTrace(ex));
    }

    private String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        // Auto-flush is on, so the printed trace reaches the StringWriter before it is read.
        PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }

    /**
     * Mappings stored under the old VCS name are recreated under VCS_NAME with the same directory;
     * the other mappings are kept. Nothing is set when none match.
     */
    private void migrateOldVcsNameIfNeeded(Project project) {
        final String oldName = "PlasticSCM";
        final String newName = VCS_NAME;

        ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(project);
        List<VcsDirectoryMapping> newMappings = vcsManager.getDirectoryMappings().stream()
                .filter(mapping -> mapping.getVcs().equals(oldName))
                .map(mapping -> new VcsDirectoryMapping(mapping.getDirectory(), newName))
                .collect(Collectors.toList());

        if (!newMappings.isEmpty()) {
            LOG.info("Running PlasticSCM -> Unity VCS migration for project: " + project.getName());
            // Old-name mappings come first in the new list, followed by the remaining mappings in
            // their original order.
            vcsManager.getDirectoryMappings().stream().filter(mapping -> !mapping.getVcs().equals(oldName)).forEach(newMappings::add);
            vcsManager.setDirectoryMappings(newMappings);
        }
    }
}
