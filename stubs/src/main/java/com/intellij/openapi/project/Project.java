// Stand-in for the IntelliJ platform: an open project: a folder with its services and message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
  String getName();

  String getBasePath();

  VirtualFile getBaseDir();

  MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);

  boolean isDefault();

  boolean isDisposed();

  boolean isOpen();

  /** Writes the state of the project's persistent services to the project's .idea folder. */
  void save();
}
