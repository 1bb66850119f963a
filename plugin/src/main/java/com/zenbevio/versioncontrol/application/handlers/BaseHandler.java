/*
 * Base for handlers that queue file work for a project and run it in execute.
 */
package com.zenbevio.versioncontrol.application.handlers;

import com.intellij.openapi.project.Project;

public abstract class BaseHandler {
    protected final Project mProject;

    protected BaseHandler(Project project) {
        mProject = project;
    }

    public abstract void execute();
}
