// Stand-in for the IntelliJ platform: an icon drawn as layers on top of each other.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class LayeredIcon implements Icon {
    private final Icon[] mLayers;

    public LayeredIcon(int layerCount) {
        mLayers = new Icon[layerCount];
    }

    public LayeredIcon(Icon... icons) {
        mLayers = icons.clone();
    }

    public void setIcon(Icon icon, int layer) {
        mLayers[layer] = icon;
    }

    public Icon getIcon(int layer) {
        return mLayers[layer];
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        for (Icon icon : mLayers) {
            if (icon != null)
                icon.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        int width = 0;
        for (Icon icon : mLayers) {
            if (icon != null)
                width = Math.max(width, icon.getIconWidth());
        }
        return width;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : mLayers) {
            if (icon != null)
                height = Math.max(height, icon.getIconHeight());
        }
        return height;
    }
}
