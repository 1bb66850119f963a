// Stand-in for the IntelliJ platform: a table column: its name, the value it shows for a row item, its renderer.
package com.intellij.util.ui;

import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
    public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];
    private final String mName;

    public ColumnInfo(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract Aspect valueOf(Item item);

    public Class<?> getColumnClass() {
        return String.class;
    }

    public boolean isCellEditable(Item item) {
        return false;
    }

    public void setValue(Item item, Aspect value) {
    }

    /** Null means the table's default renderer. */
    public TableCellRenderer getRenderer(Item item) {
        return null;
    }

    @Override
    public String toString() {
        return mName;
    }
}
