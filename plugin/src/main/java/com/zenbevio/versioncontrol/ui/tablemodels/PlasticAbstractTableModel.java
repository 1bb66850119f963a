/*
 * Read-only Swing table model base that keeps its rows as a list of objects, while subclasses
 * supply column names, cell values and an icon. Subclass constructors fill mColumns only after
 * this constructor has already loaded the rows.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public abstract class PlasticAbstractTableModel extends AbstractTableModel {
    private ArrayList mDataObjects = new ArrayList();

    protected String[] mColumns;

    public PlasticAbstractTableModel(Collection dataObjects) {
        setData(dataObjects);
    }

    protected void setData(Collection dataObjects) {
        // A null collection is ignored; otherwise it replaces the rows, and the view is told.
        if (dataObjects == null)
            return;
        mDataObjects.clear();
        mDataObjects.addAll(dataObjects);
        fireTableDataChanged();
    }

    /**
     * Returns the whole row object, or null for any index outside 0..size-1; the subclasses' cell
     * lookups rely on that null failing their instanceof check.
     */
    public Object getValueAt(int rowIndex) {
        if(rowIndex < 0) return null;
        if(rowIndex >= mDataObjects.size()) return null;
        return mDataObjects.get(rowIndex);
    }

    public int getRowCount() {
        return mDataObjects.size();
    }

    @Override
    public int getColumnCount() {
        // Null until a subclass constructor assigns the names, so in that window the table reports
        // zero columns.
        if(mColumns == null)
            return 0;

        return mColumns.length;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public abstract Icon getIcon();

    @Override
    public String getColumnName(int column) {
        return mColumns[column];
    }
}
