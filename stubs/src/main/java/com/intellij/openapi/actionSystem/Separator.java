// Stand-in for the IntelliJ platform: a separator between menu items.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
    private static final Separator ourInstance = new Separator();

    public static Separator getInstance() {
        return ourInstance;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }

    @Override
    public String toString() {
        return "----";
    }
}
