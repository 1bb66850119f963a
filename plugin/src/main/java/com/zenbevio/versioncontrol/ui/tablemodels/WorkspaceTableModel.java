/*
 * Lists workspaces by name and client path with the workspace icon; setWorkspaceList replaces the
 * rows and setData notifies the table.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.Arrays;

import javax.swing.Icon;

public class WorkspaceTableModel extends PlasticAbstractTableModel {

    public WorkspaceTableModel(WorkspaceInfo[] workspaceList) {
        super(Arrays.asList(workspaceList));
        mColumns = new String[]{"Name", "Path"};
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Anything that is not a WorkspaceInfo, including the null for an out-of-range row, gives
        // an empty cell, as does any column past 1.
        Object object = getValueAt(rowIndex);

        if (!(object instanceof WorkspaceInfo))
            return null;

        WorkspaceInfo info = (WorkspaceInfo) object;

        if (columnIndex == 0)
            return info.getName();
        if (columnIndex == 1)
            return info.getClientPath();
        return null;
    }

    public void setWorkspaceList(WorkspaceInfo[] workspaceList) {
        setData(Arrays.asList(workspaceList));
    }

    public Icon getIcon() {
        return IconFactory.WorkspaceIcon;
    }

}
