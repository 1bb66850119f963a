// Stand-in for the IntelliJ platform: the modality in which an EDT runnable may run.
package com.intellij.openapi.application;

import java.awt.Component;

public class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  public static ModalityState defaultModalityState() { return ANY; }

  public static ModalityState any() { return ANY; }

  /** Swing runs invokeLater runnables while modal dialogs are open, so every state is the same. */
  public static ModalityState stateForComponent(Component component) { return ANY; }
}
