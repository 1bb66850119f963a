// Stand-in for the IntelliJ platform: the event an action's update and actionPerformed receive.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext mDataContext;
    private final Presentation mPresentation;

    public AnActionEvent(DataContext dataContext, Presentation presentation) {
        mDataContext = dataContext;
        mPresentation = presentation;
    }

    /** Event for running the given action: its presentation starts as a copy of the action's template. */
    public static AnActionEvent createFromAnAction(AnAction action, String place, DataContext dataContext) {
        return new AnActionEvent(dataContext, action.getTemplatePresentation().clone());
    }

    public <T> T getData(DataKey<T> key) {
        return mDataContext.getData(key);
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public Presentation getPresentation() {
        return mPresentation;
    }
}
