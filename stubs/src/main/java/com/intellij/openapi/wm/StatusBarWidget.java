// Stand-in for the IntelliJ platform: a widget of the status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public interface StatusBarWidget extends Disposable {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {
    }

    @Override
    default void dispose() {
    }

    interface WidgetPresentation {
        default String getTooltipText() {
            return null;
        }

        default com.intellij.util.Consumer<MouseEvent> getClickConsumer() {
            return null;
        }
    }

    interface TextPresentation extends WidgetPresentation {
        String getText();

        default float getAlignment() {
            return 0f;
        }
    }

    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }

    /** A widget that is copied for each frame. */
    interface Multiframe extends StatusBarWidget {
        StatusBarWidget copy();
    }
}
