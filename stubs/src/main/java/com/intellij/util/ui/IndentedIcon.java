// Stand-in for the IntelliJ platform: an icon moved right by an indent.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class IndentedIcon implements Icon {
    private final Icon mBaseIcon;
    private final int mIndent;

    public IndentedIcon(Icon baseIcon, int indent) {
        mBaseIcon = baseIcon;
        mIndent = indent;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        mBaseIcon.paintIcon(c, g, x + mIndent, y);
    }

    @Override
    public int getIconWidth() {
        return mIndent + mBaseIcon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return mBaseIcon.getIconHeight();
    }
}
