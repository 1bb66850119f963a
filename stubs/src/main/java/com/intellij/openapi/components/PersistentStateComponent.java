// Stand-in for the IntelliJ platform: a service whose state the platform saves and loads.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);

  default void noStateLoaded() {}
}
