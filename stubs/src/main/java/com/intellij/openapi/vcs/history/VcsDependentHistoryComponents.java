// Stand-in for the IntelliJ platform: extra columns of the history view.
package com.intellij.openapi.vcs.history;

import com.intellij.util.ui.ColumnInfo;

public class VcsDependentHistoryComponents {
  public static VcsDependentHistoryComponents createOnlyColumns(ColumnInfo[] columns) { return new VcsDependentHistoryComponents(); }
}
