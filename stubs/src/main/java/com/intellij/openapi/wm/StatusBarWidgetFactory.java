// Stand-in for the IntelliJ platform: creates a status-bar widget for a project (registered as the statusBarWidgetFactory extension).
package com.intellij.openapi.wm;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
    ExtensionPointName<StatusBarWidgetFactory> EP_NAME = ExtensionPointName.create("com.intellij.statusBarWidgetFactory");

    String getId();

    String getDisplayName();

    default boolean isAvailable(Project project) {
        return true;
    }

    StatusBarWidget createWidget(Project project);

    default void disposeWidget(StatusBarWidget widget) {
        widget.dispose();
    }

    default boolean canBeEnabledOn(StatusBar statusBar) {
        return true;
    }
}
