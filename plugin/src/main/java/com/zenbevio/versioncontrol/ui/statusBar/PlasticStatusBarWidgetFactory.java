/*
 * Registers the Plastic status widget with the platform under a fixed id and display name, and
 * creates a new PlasticStatusBar for each project. It reports itself available for every project
 * but returns false from canBeEnabledOn, declaring that it cannot be enabled on any status bar.
 * Disposal is delegated to the widget's own dispose.
 */
package com.zenbevio.versioncontrol.ui.statusBar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PlasticStatusBarWidgetFactory implements StatusBarWidgetFactory {
    /**
     * The same string that PlasticStatusBar.ID returns.
     */
    public static final String WIDGET_ID = "UnityVcsStatus";
    public static final String WIDGET_NAME = "Unity Version Control";

    @Override
    public @NotNull @NonNls String getId() {
        return WIDGET_ID;
    }

    @Override
    public @NlsContexts.ConfigurableName @NotNull String getDisplayName() {
        return WIDGET_NAME;
    }

    @Override
    public boolean isAvailable(@NotNull Project project) {
        return true;
    }

    @Override
    public boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
        return false;
    }

    @Override
    public @NotNull PlasticStatusBar createWidget(@NotNull Project project) {
        return new PlasticStatusBar();
    }

    @Override
    public void disposeWidget(@NotNull StatusBarWidget statusBarWidget) {
        statusBarWidget.dispose();
    }
}
