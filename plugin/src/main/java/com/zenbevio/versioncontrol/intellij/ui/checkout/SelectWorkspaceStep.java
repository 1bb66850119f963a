/*
 * Provides the clone wizard step where the user picks a local workspace from a filterable table or
 * creates a new one. The constructor builds the panel, wires the create button and publishes a
 * Context. The Context's supplier reads the table's current selection each time it is called, so
 * later steps see whatever row is selected at that moment. loadData queries the local workspaces
 * and replaces the table model while keeping the previous selection by name. Creating a workspace
 * takes the server and repository from the repository step's context, then reloads the list and
 * selects the new workspace.
 */
package com.zenbevio.versioncontrol.intellij.ui.checkout;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.CreateWorkspaceDialog;
import com.zenbevio.versioncontrol.ui.FilteredTable;
import com.zenbevio.versioncontrol.ui.tablemodels.WorkspaceTableModel;

import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SelectWorkspaceStep extends CloneStep<SelectWorkspaceStep.Context> {
    private JPanel centerPanel;
    private FilteredTable workspaceViewer;

    private final Project mProject;
    private final Context mContext;
    private final SelectRepositoryStep.Context mRepoStepContext;

    /**
     * The supplier is evaluated lazily and yields null when nothing, or a row that is not a
     * workspace, is selected, so consumers must handle null.
     */
    public record Context(Supplier<WorkspaceInfo> workspace) {}

    public SelectWorkspaceStep(Project project, SelectRepositoryStep.Context repositoryContext) {
        mProject = project;
        mRepoStepContext = repositoryContext;

        $$$setupUI$$$(); //called explicitly so we can run before any setXxx() calls.
        workspaceViewer.setTitle(Localization.bind("select.wk.or.create"));
        workspaceViewer.addCreateButtonListener(e -> createNewWorkspace());

        centerPanel.addComponentListener(createVisibilityListener());

        mContext = new Context(this::getSelectedWorkspaceInfo);
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        WorkspaceInfo[] wkInfos;
        try {
            // Any failure of the query is reported in an error dialog and leaves the table as it
            // was.
            wkInfos = QueryCommands.GetLocalWorkspaces();
        } catch (Exception ex) {
            Messages.showErrorDialog(
                    Localization.bind("error.loading.workspaces", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
            return;
        }
        // A null or empty result also leaves the current table model untouched, so rows from an
        // earlier load stay visible.
        if ((wkInfos == null) || (wkInfos.length == 0)) return;

        // keep the previous selection, if any
        WorkspaceInfo selectedWkInfo = getSelectedWorkspaceInfo();
        workspaceViewer.setTableModel(new WorkspaceTableModel(wkInfos));
        if (selectedWkInfo != null) {
            workspaceViewer.selectObject(selectedWkInfo.getName());
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    private WorkspaceInfo getSelectedWorkspaceInfo() {
        Object obj = workspaceViewer.getSelectedObject();
        // This covers both no selection (null) and rows whose object is not a WorkspaceInfo; in
        // either case the caller gets null.
        if (!(obj instanceof WorkspaceInfo)) return null;
        return (WorkspaceInfo)obj;
    }

    private void createNewWorkspace() {
        // init the dialog with the selected server and repository
        CreateWorkspaceDialog dialog;
        try {
            // Both suppliers come from the repository step. An exception while reading them or
            // building the dialog is shown as an error, and no dialog opens.
            dialog = new CreateWorkspaceDialog(mProject, mRepoStepContext.server().get());
            dialog.setRepository(mRepoStepContext.repository().get());
        } catch (Exception ex) {
            Messages.showErrorDialog(ex.getMessage(), Localization.bind("dialog.title.plastic"));
            return;
        }
        dialog.show();
        // Cancelling returns without reloading.
        if (!dialog.isOK()) return;
        // The reload first restores the old selection. Selecting the new workspace's name on the
        // next line then overrides it, so the created workspace ends up selected.
        loadData(); // reload the workspace list
        workspaceViewer.selectObject(dialog.getWorkspaceName());
    }

    private void $$$setupUI$$$()
    {
        final JPanel panel1 = new JPanel();
        centerPanel = panel1;
        // The grid is a single-cell panel inside another single-cell panel. FILL_BOTH and
        // WANT_GROW on the table let it take all the space available.
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        workspaceViewer = new FilteredTable();
        panel2.add(workspaceViewer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
