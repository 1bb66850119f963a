// Stand-in for the IntelliJ platform: an action: update sets its presentation, actionPerformed runs it.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation mTemplatePresentation = new Presentation();

    protected AnAction() {
    }

    protected AnAction(String text) {
        this(text, null, null);
    }

    protected AnAction(String text, String description, Icon icon) {
        mTemplatePresentation.setText(text);
        mTemplatePresentation.setDescription(description);
        mTemplatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() {
        return mTemplatePresentation;
    }

    /**
     * Fixed at BGT here; the platform's default is OLD_EDT, a value this enum lacks.
     */
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    @Override
    public String toString() {
        return String.valueOf(mTemplatePresentation.getText());
    }
}
