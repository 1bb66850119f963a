// Stand-in for the IntelliJ platform: loads icons from the class path; a missing resource gives null.
package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.intellij.util.ui.EmptyIcon;

public final class IconLoader {
    /** An image resource becomes an ImageIcon; other resources (e.g. SVG, which Swing cannot draw) a blank 16x16 icon. */
    public static Icon findIcon(String path, Class<?> aClass) {
        URL url = aClass.getResource(path);
        if (url == null)
            return null;
        if (path.endsWith(".svg"))
            return EmptyIcon.create(16);
        return new ImageIcon(url);
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        Icon icon = findIcon(path, aClass);
        return icon != null ? icon : EmptyIcon.create(16);
    }
}
