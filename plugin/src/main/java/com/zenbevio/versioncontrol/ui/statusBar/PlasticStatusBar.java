package com.zenbevio.versioncontrol.ui.statusBar;

import com.codicesoftware.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.ui.IconFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status bar widget that shows the workspace's current branch or label, with a branch icon and an
 * HTML tooltip. update checks the project setting, then queries the workspace working info on a
 * pooled thread so the UI does not block. The result is split into branch and marker text. Each
 * field change is posted back to the UI thread, where the label text and tooltip are rebuilt from
 * both fields. The label stays hidden until the first query finishes, whether it succeeded or
 * failed.
 */
public class PlasticStatusBar implements CustomStatusBarWidget {
    /**
     * Initialized before the constructor body runs, while both fields are still null, so the
     * hidden label reads null [null] until update sets real values.
     */
    private final JLabel mLabel = new JLabel(getText());
    private String mBranch;
    private String mMarker;

    public PlasticStatusBar() {
        mLabel.setIcon(IconFactory.BranchIcon);
        mLabel.setVisible(false);
    }

    private String getText() {
        return mBranch + " [" + mMarker + "]";
    }

    private void updateTooltip() {
        // Rebuilt from both fields on every change; Swing renders the html wrapper as formatted
        // text with the names in bold.
        String text = "<html>";
        text += Localization.bind("dialog.title.plastic");
        text += "<br>";
        text += "Branch: <b>" + mBranch + "</b>";
        text += "<br>";
        text += "Label: <b>" + mMarker + "</b>";
        text += "</html>";
        mLabel.setToolTipText(text);
    }

    @Override
    public @NotNull String ID() {
        // Matches PlasticStatusBarWidgetFactory.WIDGET_ID.
        return "UnityVcsStatus";
    }

    @Override
    public @Nullable StatusBarWidget.WidgetPresentation getPresentation() {
        // Null because the widget supplies its own Swing component through getComponent.
        return null;
    }

    @Override
    public @NotNull JComponent getComponent() {
        return mLabel;
    }

    @Override
    public void install(@NotNull StatusBar statusBar) {
        // Projects without that mapping skip update here, so the label stays hidden.
        if(!PlasticVcs.getInstance(statusBar.getProject()).hasUvcsMapping())
            return;

        update(statusBar.getProject());
    }

    @Override
    public void dispose() {
    }

    public void update(Project project) {
        boolean enabled = PlasticSettings.getSettings(project).isEnabled();
        // A disabled setting hides the widget at once and skips the query.
        if(!enabled) {
            mLabel.setVisible(false);
            return;
        }

        // The workspace query runs off the UI thread; every Swing change it causes goes through
        // invokeLater.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(getWorkspaceInfo(project));
                WorkspaceWorkingInfo workingInfo = wwi.execute();
                updateLabel(workingInfo);
            } catch (Exception e) {
                // Any exception from looking up or querying the workspace shows dashes for both
                // fields instead of leaving stale values.
                updateLabel(null);
            } finally {
                // Runs on success and failure alike, so the label becomes visible once a query
                // ends.
                ApplicationManager.getApplication().invokeLater(() -> mLabel.setVisible(true));
            }
        });
    }

    private WorkspaceInfo getWorkspaceInfo(@NotNull Project project) throws PlasticException {
        WorkspaceInfo wkInfo = PlasticManager.getInstance(project).getWorkspaceInfo();

        // If the manager has no workspace info yet, it reloads the local workspace list once and
        // reads again; the result can still be null.
        if (wkInfo == null) {
            PlasticManager.getInstance(project).setLocalOwnWorkspaces(QueryCommands.GetLocalWorkspaces());
            wkInfo = PlasticManager.getInstance(project).getWorkspaceInfo();
        }

        return wkInfo;
    }

    private void updateLabel(WorkspaceWorkingInfo workingInfo) {
        if(workingInfo == null) {
            setBranch("-");
            setMarker("-");
            return;
        }

        // Working mode 1 means the workspace is on a branch, 2 on a label
        setBranch(workingInfo.getWorkingMode() == 1
                ? workingInfo.getWorkingObjectName()
                : "-");

        setMarker(workingInfo.getWorkingMode() == 2
                ? workingInfo.getWorkingObjectName()
                : "-");
    }

    /**
     * Field writes happen inside the posted task, so after construction mBranch and mMarker are
     * only changed on the UI thread.
     */
    private void setBranch(String text) {
        ApplicationManager.getApplication().invokeLater(() -> {
            mBranch = text;
            mLabel.setText(getText());
            updateTooltip();
        });
    }

    private void setMarker(String text) {
        ApplicationManager.getApplication().invokeLater(() -> {
            mMarker = text;
            mLabel.setText(getText());
            updateTooltip();
        });
    }
}
