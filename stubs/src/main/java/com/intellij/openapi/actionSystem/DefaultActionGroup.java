// Stand-in for the IntelliJ platform: a group with a list of children.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> mChildren = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String text, boolean popup) {
        // The popup flag is dropped here, unlike IntelliJ, where it decides whether the group
        // shows as a submenu.
        super(text, popup);
    }

    public DefaultActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public DefaultActionGroup(AnAction... actions) {
        for (AnAction action : actions)
            add(action);
    }

    public synchronized void add(AnAction action) {
        mChildren.add(action);
    }

    /** Adds before or after the child with the given id, or first/last (anchor "first", "last", "before", "after"). */
    public synchronized void add(AnAction action, String anchor, String relativeToActionId) {
        int index = mChildren.size();
        if ("first".equalsIgnoreCase(anchor)) {
            index = 0;
        } else if (relativeToActionId != null && ("before".equalsIgnoreCase(anchor) || "after".equalsIgnoreCase(anchor))) {
            AnAction relative = ActionManager.getInstance().getAction(relativeToActionId);
            int at = mChildren.indexOf(relative);
            if (at >= 0)
                index = "before".equalsIgnoreCase(anchor) ? at : at + 1;
        }
        mChildren.add(index, action);
    }

    public void addSeparator() {
        add(Separator.getInstance());
    }

    public synchronized void remove(AnAction action) {
        mChildren.remove(action);
    }

    @Override
    public synchronized AnAction[] getChildren(AnActionEvent e) {
        return mChildren.toArray(new AnAction[0]);
    }
}
