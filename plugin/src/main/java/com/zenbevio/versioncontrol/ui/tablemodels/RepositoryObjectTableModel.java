/*
 * Shared model for branch, changeset and label tables: each row is a RepositoryObject shown in
 * five columns, and the subclasses add only their constructor input and an icon.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.RepositoryObject;

import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;

public abstract class RepositoryObjectTableModel extends PlasticAbstractTableModel {
    RepositoryObjectTableModel(Collection repositoryObjectList) {
        super(repositoryObjectList);
        mColumns = new String[]{"Name", "Repository", "Owner", "Date", "Comment"};
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object object = getValueAt(rowIndex);

        if (!(object instanceof RepositoryObject))
            return null;

        RepositoryObject info = (RepositoryObject) object;

        // Case numbers follow the mColumns order, so reordering a column means changing both, plus
        // the Date index in getColumnClass.
        switch(columnIndex) {
            case 0:
                return info.getName();
            case 1:
                return info.getRepositoryServer();
            case 2:
                return info.getOwner();
            case 3:
                return info.getDate();
            case 4:
                return info.getComments();
        }
        return null;
    }

    @Override
    public Class getColumnClass(int col) {
        // Column 3 holds the date, so reporting Date lets JTable choose its date renderer.
        return (col == 3 ? Date.class : String.class);
    }

    public abstract Icon getIcon();

}
