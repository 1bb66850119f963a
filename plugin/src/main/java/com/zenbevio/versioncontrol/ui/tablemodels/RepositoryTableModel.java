/*
 * Lists repositories with name, server and owner columns and the repository icon;
 * setRepositoryList swaps in a new array and notifies the table through setData.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.Arrays;

import javax.swing.Icon;

public class RepositoryTableModel extends PlasticAbstractTableModel {

    public RepositoryTableModel(RepositoryInfo[] repositoryList) {
        super(Arrays.asList(repositoryList));
        mColumns = new String[]{"Name", "Server", "Owner"};
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows that are out of range or not RepositoryInfo give null, as do column indexes past 2.
        Object object = getValueAt(rowIndex);

        if (!(object instanceof RepositoryInfo))
            return null;

        RepositoryInfo info = (RepositoryInfo) object;

        if (columnIndex == 0)
            return info.getName();
        if (columnIndex == 1)
            return info.getServer();
        if (columnIndex == 2)
            return info.getOwner();
        return null;
    }

    public void setRepositoryList(RepositoryInfo[] repositoryList) {
        // The view refreshes from the change event that setData fires.
        setData(Arrays.asList(repositoryList));
    }

    public Icon getIcon() {
        return IconFactory.RepositoryIcon;
    }
}
