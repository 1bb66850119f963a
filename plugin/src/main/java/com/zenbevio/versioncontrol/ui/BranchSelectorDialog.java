/*
 * Dialog for picking a branch from a table that fills in the background. The constructor builds
 * the layout, shows an empty branch model and makes a double-click act as OK. setBranches passes a
 * Calculator to an AsyncTableLoader, which later swaps in the loaded BranchTableModel. After the
 * dialog closes, getSelectedBranchInfo reads the selected row.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.tablemodels.BranchTableModel;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class BranchSelectorDialog extends DialogWrapper {
    private FilteredTable branchViewer;
    private JPanel centerPanel;

    public BranchSelectorDialog(final Project project) {
        super(project, false);
        // Must run before init, because init asks createCenterPanel for the panel this builds.
        $$$setupUI$$$();
        super.init();

        setTitle(Localization.bind("select.branch.plastic"));

        // An empty model gives the table its columns before any data arrives.
        branchViewer.setTableModel(new BranchTableModel(new BranchInfo[0]));
        branchViewer.setTitle(Localization.bind("select.branch.list"));

        branchViewer.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                // A double-click confirms the dialog, the same as pressing OK.
                if (e.getClickCount() == 2)
                    doOKAction();
            }
        });
    }

    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * Returns at once; the rows appear later, on the UI thread, once the calculator finishes.
     */
    public void setBranches(final AsyncTableLoader.Calculator<BranchInfo> branchCalculator) {
        final AsyncTableLoader<BranchInfo> loader = new AsyncTableLoader<BranchInfo>() {

            public TableModel createModel(final BranchInfo[] objects) {
                return new BranchTableModel(objects);
            }

            public String getObjectsKey() {
                return "branches";
            }
        };

        // The content pane is the parent, so results and errors can be delivered while this dialog
        // is shown.
        loader.loadObjects(branchViewer, branchCalculator, getContentPane());
    }

    public BranchInfo getSelectedBranchInfo() {

        Object selectedObject = branchViewer.getSelectedObject();
        // Returns null when nothing is selected or when the selection is not a BranchInfo.
        if (!(selectedObject instanceof BranchInfo))
            return null;

        return (BranchInfo) selectedObject;
    }

    // Builds the dialog layout: a single branch table inside a padded panel
    private void $$$setupUI$$$() {
        final JPanel panel = new JPanel();
        centerPanel = panel;
        // A one-cell grid with a 10-pixel margin on every side.
        panel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final FilteredTable table = new FilteredTable();
        branchViewer = table;
        // Fill-both constraints let the table take the whole panel.
        panel.add(table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
