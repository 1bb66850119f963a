// Stand-in for the IntelliJ platform: a named settings page.
package com.intellij.openapi.options;

import javax.swing.Icon;

public interface Configurable extends UnnamedConfigurable {
    String getDisplayName();

    default String getHelpTopic() {
        return null;
    }

    default Icon getIcon() {
        return null;
    }
}
