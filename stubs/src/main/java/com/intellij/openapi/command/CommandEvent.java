// Stand-in for the IntelliJ platform: a command run through CommandProcessor.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

public class CommandEvent extends EventObject {
  private final Runnable myCommand;
  private final Project myProject;

  /**
   * Keeps no command name or group id, unlike the platform's event.
   */
  public CommandEvent(CommandProcessor processor, Runnable command, Project project) {
    super(processor);
    myCommand = command;
    myProject = project;
  }

  public Runnable getCommand() { return myCommand; }

  public Project getProject() { return myProject; }
}
