// Stand-in for the IntelliJ platform: a validation error of a dialog, optionally naming the component at fault.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public final class ValidationInfo {
    public final String message;
    public final JComponent component;

    public ValidationInfo(String message) {
        this(message, null);
    }

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    @Override
    public String toString() {
        return message;
    }
}
