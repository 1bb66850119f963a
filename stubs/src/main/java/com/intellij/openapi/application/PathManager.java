// Stand-in for the IntelliJ platform: the IDE's own folders, under -Didea.home.path (default: ~/.ide-stand-in).
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
  private PathManager() {}

  public static String getHomePath() {
    return System.getProperty("idea.home.path", System.getProperty("user.home") + File.separator + ".ide-stand-in");
  }

  public static String getConfigPath() { return System.getProperty("idea.config.path", getHomePath() + File.separator + "config"); }

  public static String getSystemPath() { return System.getProperty("idea.system.path", getHomePath() + File.separator + "system"); }

  public static String getLogPath() { return System.getProperty("idea.log.path", getHomePath() + File.separator + "log"); }

  public static String getTempPath() { return getSystemPath() + File.separator + "tmp"; }
}
