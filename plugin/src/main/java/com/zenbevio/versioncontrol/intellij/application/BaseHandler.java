/*
 * Abstract base for handlers that keep the project they act on and run their collected work in
 * execute.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;

public abstract class BaseHandler {
    protected final Project mProject;

    protected BaseHandler(Project project) {
        mProject = project;
    }

    public abstract void execute() throws VcsException;
}
