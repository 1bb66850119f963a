// Stand-in for the IntelliJ platform: a table whose rows are the visible rows of a tree (root hidden by default).
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

public class TreeTable extends JTable {
    private final JTree mTree;
    private TreeTableModel mModel;
    private final Rows mRows = new Rows();

    public TreeTable(TreeTableModel model) {
        mTree = new JTree(model);
        mTree.setRootVisible(false);
        mTree.setShowsRootHandles(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        super.setModel(mRows);
        setModel(model);
        mTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                mRows.fireTableDataChanged();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                mRows.fireTableDataChanged();
            }
        });
        getSelectionModel().addListSelectionListener(e -> {
            int row = getSelectedRow();
            if (row < 0)
                mTree.clearSelection();
            else
                mTree.setSelectionPath(mTree.getPathForRow(row));
        });
    }

    public void setModel(TreeTableModel model) {
        mModel = model;
        mTree.setModel(model);
        model.addTreeModelListener(new TreeModelListener() {
            @Override public void treeNodesChanged(TreeModelEvent e) { refresh(); }
            @Override public void treeNodesInserted(TreeModelEvent e) { refresh(); }
            @Override public void treeNodesRemoved(TreeModelEvent e) { refresh(); }
            @Override public void treeStructureChanged(TreeModelEvent e) { refresh(); }
        });
        refresh();
        mRows.fireTableStructureChanged();
    }

    public JTree getTree() {
        return mTree;
    }

    public void setRootVisible(boolean visible) {
        mTree.setRootVisible(visible);
        refresh();
    }

    /** The tree node shown in the row. */
    public Object getNodeAt(int row) {
        TreePath path = mTree.getPathForRow(row);
        return path == null ? null : path.getLastPathComponent();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (mModel instanceof ListTreeTableModelOnColumns columns) {
            ColumnInfo info = columns.getColumnInfos()[convertColumnIndexToModel(column)];
            @SuppressWarnings("unchecked")
            TableCellRenderer renderer = info.getRenderer(getNodeAt(row));
            if (renderer != null)
                return renderer;
        }
        return super.getCellRenderer(row, column);
    }

    private void refresh() {
        Runnable update = () -> {
            Object root = mModel.getRoot();
            if (root != null)
                mTree.expandPath(new TreePath(root));
            mRows.fireTableDataChanged();
        };
        if (SwingUtilities.isEventDispatchThread())
            update.run();
        else
            SwingUtilities.invokeLater(update);
    }

    private final class Rows extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return mTree == null ? 0 : mTree.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return mModel == null ? 0 : mModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return mModel.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Every column reports Object.class here, whatever the model's getColumnClass returns,
            // so JTable uses its plain Object renderer and editor and no cell draws the tree's
            // lines or expand handles. The platform's adapter passes the model's column class
            // through, and that is how its TreeTableModel.class column gets painted by the tree.
            return Object.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Object node = getNodeAt(row);
            return node == null ? null : mModel.getValueAt(node, column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Object node = getNodeAt(row);
            return node != null && mModel.isCellEditable(node, column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Object node = getNodeAt(row);
            if (node != null)
                mModel.setValueAt(value, node, column);
        }
    }
}
