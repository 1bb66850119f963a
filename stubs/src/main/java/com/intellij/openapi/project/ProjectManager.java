// Stand-in for the IntelliJ platform: opens and closes projects.
package com.intellij.openapi.project;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.Topic;

import java.io.File;
import java.io.IOException;

public class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);
  private static final ProjectManager ourInstance = new ProjectManager();

  public static ProjectManager getInstance() { return ourInstance; }

  /** Opens the folder as a project (its state is kept in the folder's .idea); loads the plug-ins first if not done yet. */
  public Project loadAndOpenProject(String path) throws IOException {
    PluginManagerCore.loadPlugins();
    ProjectImpl project = new ProjectImpl(new File(path).getCanonicalFile());
    PluginManagerCore.subscribeProjectListeners(project);
    project.opened();
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectOpened(project);
    return project;
  }

  /** Saves the project's state, disposes it and what was registered under it, and tells the listeners. */
  public boolean closeProject(Project project) {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosing(project);
    project.save();
    Disposer.dispose(project);
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectClosed(project);
    return true;
  }
}
