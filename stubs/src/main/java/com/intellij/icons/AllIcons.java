// Stand-in for the IntelliJ platform: blank icons named as the plug-in uses them.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public class AllIcons {
    public static class Actions {
        public static final Icon Download = EmptyIcon.create(16);
    }

    public static class General {
        public static final Icon Add = EmptyIcon.create(16);
        public static final Icon Error = EmptyIcon.create(16);
        public static final Icon InspectionsOK = EmptyIcon.create(16);
    }
}
