// Stand-in for the IntelliJ platform: what an action shows (text, description, icon, enabled, visible, selected).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class Presentation {
    private String mText;
    private String mDescription;
    private Icon mIcon;
    private boolean mEnabled = true;
    private boolean mVisible = true;
    private boolean mSelected;

    public Presentation() {
    }

    public Presentation(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Text is kept as given; the platform's setText treats an underscore or ampersand as a
     * mnemonic marker and drops it from getText, this stub does not.
     */
    public void setText(String text) { mText = text; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }
    public Icon getIcon() { return mIcon; }
    public void setIcon(Icon icon) { mIcon = icon; }
    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public boolean isEnabledAndVisible() { return mEnabled && mVisible; }

    /** Selected state of a toggle action. */
    public boolean isSelected() { return mSelected; }
    public void setSelected(boolean selected) { mSelected = selected; }

    public Presentation clone() {
        Presentation copy = new Presentation(mText);
        copy.mDescription = mDescription;
        copy.mIcon = mIcon;
        copy.mEnabled = mEnabled;
        copy.mVisible = mVisible;
        copy.mSelected = mSelected;
        return copy;
    }
}
