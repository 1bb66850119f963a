// Stand-in for the IntelliJ platform: holds the single Application, created on first use.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static volatile Application ourApplication;

  public static Application getApplication() {
    if (ourApplication == null) {
      synchronized (ApplicationManager.class) {
        if (ourApplication == null) ourApplication = new Application();
      }
    }
    return ourApplication;
  }
}
