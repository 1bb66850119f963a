// Stand-in for the IntelliJ platform: notified when the IDE window gains or loses focus.
package com.intellij.openapi.application;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.Topic;

public interface ApplicationActivationListener {
  Topic<ApplicationActivationListener> TOPIC = new Topic<>("Application activation notifications", ApplicationActivationListener.class);

  default void applicationActivated(IdeFrame ideFrame) {}

  default void applicationDeactivated(IdeFrame ideFrame) {}
}
