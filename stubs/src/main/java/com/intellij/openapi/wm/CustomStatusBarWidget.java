// Stand-in for the IntelliJ platform: a status-bar widget that supplies its own Swing component.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
    JComponent getComponent();
}
