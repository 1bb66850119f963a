/*
 * Fills a repository table from a server, then fills branch and label tables from whichever
 * repository is selected there, so the wizard can read the user's choice. loadData queries the
 * repositories of the server typed in the field and is called from the constructor, on Enter in
 * the field, on the Connect button and whenever the panel is shown. A settled selection change in
 * the repository table calls loadBranchesAndLabels, which reloads both lower tables only when the
 * selected repository object differs from the one last loaded. The Context suppliers read the
 * widgets at call time, so later steps always see the current selection.
 */
package com.zenbevio.versioncontrol.intellij.ui.checkout;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.FilteredTable;
import com.zenbevio.versioncontrol.ui.tablemodels.BranchTableModel;
import com.zenbevio.versioncontrol.ui.tablemodels.LabelTableModel;
import com.zenbevio.versioncontrol.ui.tablemodels.RepositoryTableModel;

import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * First checkout wizard step: the user picks a repository of a server, then a branch or a label of
 * that repository, whichever tab is showing.
 */
public class SelectRepositoryStep extends CloneStep<SelectRepositoryStep.Context> {
    private JPanel centerPanel;
    private JTextField serverTextField;
    private JButton connectButton;
    private FilteredTable repositoryViewer;
    private JTabbedPane targetTabs;
    private FilteredTable branchViewer;
    private FilteredTable labelViewer;

    private final Project mProject;
    private final Context mContext;
    /**
     * The repository whose branches and labels are currently shown; it is compared with ==, not
     * equals, so only a different selected object triggers a reload.
     */
    private RepositoryInfo mLoadedRepository;

    /**
     * The suppliers read the current selection each time they are called. A null server is the
     * default server.
     */
    public record Context(Supplier<RepositoryInfo> repository, Supplier<BranchInfo> branch,
                          Supplier<LabelInfo> label, Supplier<String> server) {}

    public SelectRepositoryStep(Project project) {
        mProject = project;

        // Must run first: it creates every widget field that the following lines use, which would
        // otherwise be null.
        $$$setupUI$$$();
        repositoryViewer.setTitle("Repositories");
        branchViewer.setTitle(Localization.bind("select.branch.list"));
        labelViewer.setTitle(Localization.bind("select.label.list"));
        // Adjusting events are skipped so that one selection gesture queries the server once,
        // after it settles.
        repositoryViewer.addSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) loadBranchesAndLabels();
        });
        serverTextField.addActionListener(e -> loadData());
        connectButton.addActionListener(e -> loadData());

        centerPanel.addComponentListener(createVisibilityListener());

        // The method references are bound to this step, and each supplier reads the widgets only
        // when it is called.
        mContext = new Context(this::getSelectedRepositoryInfo, this::getSelectedBranchInfo,
                this::getSelectedLabelInfo, this::getServer);
        // The first card is showing from the start, so no show event loads it.
        loadData();
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        RepositoryInfo[] repInfos;
        // On a query failure the error is shown and the method returns, so the repository table
        // keeps its previous rows.
        try {
            repInfos = QueryCommands.GetRepositories(getServer());
        } catch (Exception ex) {
            Messages.showErrorDialog(mProject, ex.getMessage(), Localization.bind("dialog.title.plastic"));
            return;
        }
        // A null or empty result also leaves the previous list in place rather than clearing it.
        if ((repInfos == null) || (repInfos.length == 0)) return;

        // keep the previous selection, if any
        RepositoryInfo selectedRepInfo = getSelectedRepositoryInfo();
        // The selection was read before this call because replacing the model drops it. For
        // example, if repository A was selected and the new list still holds a repository named A,
        // that row is selected again by name; if not, nothing is selected.
        repositoryViewer.setTableModel(new RepositoryTableModel(repInfos));
        if (selectedRepInfo != null) {
            repositoryViewer.selectObject(selectedRepInfo.getName());
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    private String getServer() {
        String server = serverTextField.getText();
        // Only an empty string maps to null; text made of spaces is passed on untrimmed.
        return server.isEmpty() ? null : server;
    }

    private RepositoryInfo getSelectedRepositoryInfo() {
        Object obj = repositoryViewer.getSelectedObject();
        if (!(obj instanceof RepositoryInfo)) return null;
        return (RepositoryInfo)obj;
    }

    /**
     * Null unless the branches tab is showing.
     */
    private BranchInfo getSelectedBranchInfo() {
        Object obj = branchViewer.getSelectedObject();
        // Index 0 is the Branch tab because it is added first in the setup method; reordering the
        // tabs means changing this index and the one in getSelectedLabelInfo.
        if (targetTabs.getSelectedIndex() != 0 || !(obj instanceof BranchInfo)) return null;
        return (BranchInfo)obj;
    }

    /**
     * Null unless the labels tab is showing.
     */
    private LabelInfo getSelectedLabelInfo() {
        Object obj = labelViewer.getSelectedObject();
        // Index 1 is the Label tab, the second tab added in the setup method.
        if (targetTabs.getSelectedIndex() != 1 || !(obj instanceof LabelInfo)) return null;
        return (LabelInfo)obj;
    }

    /**
     * Loads the branches and labels of the selected repository, keeping the names selected before.
     * An empty list leaves the table without rows, so nothing is selected in it.
     */
    private void loadBranchesAndLabels() {
        RepositoryInfo repInfo = getSelectedRepositoryInfo();
        // Repeated events for the same object, or for no selection twice (null equals null), skip
        // the queries.
        if (repInfo == mLoadedRepository) return;
        mLoadedRepository = repInfo;

        // Both selections are read before the tables are cleared, since clearing loses them.
        Object selectedBranch = branchViewer.getSelectedObject();
        Object selectedLabel = labelViewer.getSelectedObject();
        branchViewer.clearTableData();
        labelViewer.clearTableData();
        // With no repository selected, both tables stay empty and the context suppliers return
        // null.
        if (repInfo == null) return;

        // Branches and labels are fetched in separate try blocks, so a failure loading branches
        // still lets the labels load; the failed table stays empty.
        try {
            BranchInfo[] branches = QueryCommands.GetBranches(repInfo);
            if ((branches != null) && (branches.length > 0)) {
                branchViewer.setTableModel(new BranchTableModel(branches));
                // The earlier branch is reselected by name, so a branch with the same name in the
                // newly selected repository stays selected.
                if (selectedBranch instanceof BranchInfo)
                    branchViewer.selectObject(((BranchInfo)selectedBranch).getName());
            }
        } catch (Exception ex) {
            Messages.showErrorDialog(mProject, Localization.bind("error.loading.branches", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
        }

        try {
            LabelInfo[] labels = QueryCommands.GetLabels(repInfo);
            if ((labels != null) && (labels.length > 0)) {
                labelViewer.setTableModel(new LabelTableModel(labels));
                // Likewise, a label with the same name in the new repository stays selected.
                if (selectedLabel instanceof LabelInfo)
                    labelViewer.selectObject(((LabelInfo)selectedLabel).getName());
            }
        } catch (Exception ex) {
            Messages.showErrorDialog(mProject, Localization.bind("error.loading.labels", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
        }
    }

    private void $$$setupUI$$$()
    {
        final JPanel panel1 = new JPanel();
        centerPanel = panel1;
        // Row 0 holds the server field and its button, row 1 the repositories, row 2 the branch
        // and label tabs.
        panel1.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Server (empty for the default one):");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        serverTextField = new JTextField();
        // Only the server field grows horizontally, so the label and Connect button keep their
        // preferred widths.
        panel1.add(serverTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        connectButton = new JButton();
        connectButton.setText("Connect");
        panel1.add(connectButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        repositoryViewer = new FilteredTable();
        panel1.add(repositoryViewer, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null));
        targetTabs = new JTabbedPane();
        branchViewer = new FilteredTable();
        targetTabs.addTab("Branch", branchViewer);
        labelViewer = new FilteredTable();
        targetTabs.addTab("Label", labelViewer);
        panel1.add(targetTabs, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                null, null, null));
    }
}
