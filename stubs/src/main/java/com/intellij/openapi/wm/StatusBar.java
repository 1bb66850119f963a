// Stand-in for the IntelliJ platform: the status bar of a project's frame.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.util.List;

import javax.swing.JComponent;

public interface StatusBar {
    Project getProject();

    void addWidget(StatusBarWidget widget);

    /** The widget is removed and disposed when parentDisposable is disposed. */
    void addWidget(StatusBarWidget widget, Disposable parentDisposable);

    void removeWidget(String id);

    StatusBarWidget getWidget(String id);

    /** Re-reads the widget's presentation into the bar. */
    void updateWidget(String id);

    void setInfo(String text);

    String getInfo();

    /** Stand-in only: the ids of the widgets, in the order added. */
    List<String> getWidgetIds();

    /** Stand-in only: the text the widget shows (its label's text, or its text presentation), "" when hidden. */
    String getWidgetText(String id);

    /** The Swing component holding the widgets. */
    JComponent getComponent();
}
