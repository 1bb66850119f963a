/*
 * Presents a given array of workspaces in a filtered table so the user can pick one. Pressing OK
 * or double-clicking a row closes the dialog. The caller then reads the choice through
 * getSelectedWorkspaceInfo.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.ui.tablemodels.WorkspaceTableModel;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class WorkspaceSelectorDialog extends DialogWrapper {

    private FilteredTable workspaceViewer;
    private JPanel centerPanel;

    public WorkspaceSelectorDialog(Project project, WorkspaceInfo[] workspaceInfoList) {
        super(project, false);
        // The form must exist before init(), which fetches centerPanel through createCenterPanel.
        $$$setupUI$$$();
        super.init();
        setTitle("Select workspace from Unity Version Control");
        /**
         * Configure the workspace viewer
         */
        workspaceViewer.setTableModel(new WorkspaceTableModel(workspaceInfoList));
        workspaceViewer.setTitle("Select a workspace from the list below");
        workspaceViewer.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms the selection the same way as the OK button.
                if (e.getClickCount() == 2) {
                    doOKAction();
                }
            }
        });
    }

    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * Returns null when nothing is selected or when the selected object is not a WorkspaceInfo.
     * Callers must handle null even after OK.
     */
    public WorkspaceInfo getSelectedWorkspaceInfo() {
        Object obj = workspaceViewer.getSelectedObject();
        if (!(obj instanceof WorkspaceInfo)) {
            return null;
        }
        return (WorkspaceInfo)obj;
    }

    /**
     * Builds the form layout.
     */
    private void $$$setupUI$$$() {
        JPanel mainPanel = new JPanel();
        centerPanel = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        FilteredTable viewerTable = new FilteredTable();
        workspaceViewer = viewerTable;
        // The table fills the single cell and can grow both ways, inside 10-pixel margins.
        mainPanel.add(viewerTable, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

}
