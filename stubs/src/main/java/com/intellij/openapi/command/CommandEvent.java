// Stand-in for the IntelliJ platform: a command run through CommandProcessor.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

public class CommandEvent extends EventObject {
  private final Runnable myCommand;
  private final String myCommandName;
  private final Object myGroupId;
  private final Project myProject;

  public CommandEvent(CommandProcessor processor, Runnable command, String commandName, Object groupId, Project project) {
    super(processor);
    myCommand = command;
    myCommandName = commandName;
    myGroupId = groupId;
    myProject = project;
  }

  public Runnable getCommand() { return myCommand; }

  public String getCommandName() { return myCommandName; }

  public Object getCommandGroupId() { return myGroupId; }

  public Project getProject() { return myProject; }
}
