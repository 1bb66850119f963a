// Stand-in for the IntelliJ platform: extra columns of the history view.
package com.intellij.openapi.vcs.history;

import com.intellij.util.ui.ColumnInfo;

public class VcsDependentHistoryComponents {
  private final ColumnInfo[] myColumns;

  public VcsDependentHistoryComponents(ColumnInfo[] columns) { myColumns = columns; }

  public static VcsDependentHistoryComponents createOnlyColumns(ColumnInfo[] columns) { return new VcsDependentHistoryComponents(columns); }

  public ColumnInfo[] getColumns() { return myColumns; }
}
