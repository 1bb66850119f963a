// Stand-in for the IntelliJ platform: an action holding other actions (a menu).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
    protected ActionGroup() {
    }

    protected ActionGroup(String text, boolean popup) {
        super(text);
    }

    protected ActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    /** A group does nothing when performed; its children are the actions. */
    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
