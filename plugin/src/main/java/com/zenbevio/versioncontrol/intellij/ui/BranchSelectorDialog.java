/*
 * Lets the user pick a branch from a FilteredTable, by selecting a row and pressing OK or by
 * double-clicking. The table starts with an empty model. setBranches then loads rows through
 * AsyncTableLoader. getSelectedBranchInfo reads the choice once the dialog has closed.
 */
package com.zenbevio.versioncontrol.intellij.ui;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.tablemodels.BranchTableModel;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class BranchSelectorDialog extends DialogWrapper
{
    /**
     * The form is built before init because init calls createCenterPanel, which returns the panel
     * created by $$$setupUI$$$.
     */
    public BranchSelectorDialog(final Project project)
    {
        super(project, false);
        $$$setupUI$$$();
        super.init();
        setTitle(Localization.bind("select.branch.plastic"));

        // An empty model keeps the table valid until setBranches replaces it.
        branchViewer.setTableModel(new BranchTableModel(new BranchInfo[0]));
        branchViewer.setTitle(Localization.bind("select.branch.list"));
        branchViewer.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click behaves like pressing OK.
                if (e.getClickCount() == 2)
                    doOKAction();
            }
        });
    }

    protected JComponent createCenterPanel()
    {
        return centerPanel;
    }//createCenterPanel

    /**
     * Returns immediately, and the table shows a loading row until the calculator finishes on its
     * own thread. The content pane is passed as parent so the UI updates run under this dialog's
     * modality.
     */
    public void setBranches(AsyncTableLoader.Calculator<BranchInfo> branchCalculator)
    {
        AsyncTableLoader<BranchInfo> loader = new AsyncTableLoader<BranchInfo>()
        {
            @Override
            public TableModel createModel(BranchInfo[] objects)
            {
                return new BranchTableModel(objects);
            }

            @Override
            public String getObjectsKey()
            {
                return "branches";
            }
        };

        loader.loadObjects(branchViewer, branchCalculator, getContentPane());
    }

    /**
     * Returns null for anything that is not a BranchInfo, such as no selection.
     */
    public BranchInfo getSelectedBranchInfo()
    {
        Object selectedObj = branchViewer.getSelectedObject();
        if (!(selectedObj instanceof BranchInfo))
            return null;

        return (BranchInfo) selectedObj;
    }

    // Builds the form layout
    private void $$$setupUI$$$()
    {
        // A single-cell grid with 10-pixel margins holds the table's root component.
        JPanel panel = new JPanel();
        centerPanel = panel;
        panel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        FilteredTable table = new FilteredTable();
        branchViewer = table;
        panel.add(table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return centerPanel;
    }

    private FilteredTable branchViewer;
    private JPanel centerPanel;
}
