// Stand-in for the IntelliJ platform: runs user commands and announces their start and end on the application bus.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class CommandProcessor {
  private static final CommandProcessor ourInstance = new CommandProcessor();

  public static CommandProcessor getInstance() { return ourInstance; }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    CommandListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(CommandListener.TOPIC);
    CommandEvent event = new CommandEvent(this, command, project);
    publisher.commandStarted(event);
    try {
      command.run();
    }
    finally {
      publisher.commandFinished(event);
    }
  }
}
