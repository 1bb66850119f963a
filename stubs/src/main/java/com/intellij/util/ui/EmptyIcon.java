// Stand-in for the IntelliJ platform: a blank icon of a given size.
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class EmptyIcon implements Icon {
    private final int mWidth;
    private final int mHeight;

    public EmptyIcon(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Unscaled here; the platform's EmptyIcon scales its size for HiDPI screens.
     */
    public static EmptyIcon create(int size) {
        return new EmptyIcon(size, size);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return mWidth;
    }

    @Override
    public int getIconHeight() {
        return mHeight;
    }
}
