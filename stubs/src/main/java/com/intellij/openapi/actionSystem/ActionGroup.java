// Stand-in for the IntelliJ platform: an action holding other actions (a menu).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
    private boolean mPopup;

    protected ActionGroup() {
    }

    protected ActionGroup(String text, boolean popup) {
        super(text);
        mPopup = popup;
    }

    protected ActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public boolean isPopup() {
        return mPopup;
    }

    public void setPopup(boolean popup) {
        mPopup = popup;
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    /** A group does nothing when performed; its children are the actions. */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
