// Stand-in for the IntelliJ platform: the hint text of an empty component.
package com.intellij.util.ui;

import java.awt.Component;

public abstract class StatusText {
    private final Component mOwner;
    private String mText = "";

    protected StatusText(Component owner) {
        mOwner = owner;
    }

    protected StatusText() {
        this(null);
    }

    public StatusText setText(String text) {
        mText = text;
        if (mOwner != null)
            mOwner.repaint();
        return this;
    }

    public String getText() {
        return mText;
    }
}
