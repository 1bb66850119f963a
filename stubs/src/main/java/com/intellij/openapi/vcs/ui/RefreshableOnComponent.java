// Stand-in for the IntelliJ platform: an options panel of the commit dialog.
package com.intellij.openapi.vcs.ui;

import javax.swing.JComponent;

public interface RefreshableOnComponent {
  JComponent getComponent();

  default void saveState() {}

  default void restoreState() {}
}
