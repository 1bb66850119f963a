// Stand-in for the IntelliJ platform: an action with a selected state; performing it flips the state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
    protected ToggleAction() {
    }

    protected ToggleAction(String text) {
        super(text);
    }

    protected ToggleAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    @Override
    public void actionPerformed(AnActionEvent e) {
        boolean state = !isSelected(e);
        setSelected(e, state);
        e.getPresentation().setSelected(state);
    }

    @Override
    public void update(AnActionEvent e) {
        e.getPresentation().setSelected(isSelected(e));
    }
}
