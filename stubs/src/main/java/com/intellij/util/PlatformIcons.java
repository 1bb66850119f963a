// Stand-in for the IntelliJ platform: common icons (blank).
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public interface PlatformIcons {
    Icon FOLDER_ICON = EmptyIcon.create(16);
}
