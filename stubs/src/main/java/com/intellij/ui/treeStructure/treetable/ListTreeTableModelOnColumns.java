// Stand-in for the IntelliJ platform: a tree-table model over tree nodes whose columns are ColumnInfos.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ListTreeTableModelOnColumns extends DefaultTreeModel implements TreeTableModel {
    private final ColumnInfo[] mColumns;

    public ListTreeTableModelOnColumns(TreeNode root, ColumnInfo[] columns) {
        super(root);
        mColumns = columns;
    }

    public ColumnInfo[] getColumnInfos() {
        return mColumns;
    }

    @Override
    public int getColumnCount() {
        return mColumns.length;
    }

    @Override
    public String getColumnName(int column) {
        return mColumns[column].getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return mColumns[column].getColumnClass();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getValueAt(Object node, int column) {
        return mColumns[column].valueOf(node);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isCellEditable(Object node, int column) {
        return mColumns[column].isCellEditable(node);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(Object value, Object node, int column) {
        mColumns[column].setValue(node, value);
    }
}
