// Stand-in for the IntelliJ platform: a tree model whose nodes have column values.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);

    Object getValueAt(Object node, int column);

    default boolean isCellEditable(Object node, int column) {
        return false;
    }

    default void setValueAt(Object value, Object node, int column) {
    }
}
