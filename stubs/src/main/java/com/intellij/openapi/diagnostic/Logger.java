// Stand-in for the IntelliJ platform: the log, written to standard error (debug only with -Didea.debug=true).
package com.intellij.openapi.diagnostic;

public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("idea.debug");
  private final String myCategory;

  protected Logger(String category) { myCategory = category; }

  public static Logger getInstance(Class<?> cl) { return new Logger(cl.getName()); }

  public static Logger getInstance(String category) { return new Logger(category); }

  public void debug(String message) { if (DEBUG) log("DEBUG", message, null); }

  public void debug(String message, Throwable t) { if (DEBUG) log("DEBUG", message, t); }

  public void info(String message) { log("INFO", message, null); }

  public void info(String message, Throwable t) { log("INFO", message, t); }

  public void warn(String message) { log("WARN", message, null); }

  public void warn(Throwable t) { log("WARN", String.valueOf(t), t); }

  public void warn(String message, Throwable t) { log("WARN", message, t); }

  /**
   * Only prints; the platform's error also reports the problem in the IDE's error dialog and fails
   * the test in unit-test mode, this stub does neither.
   */
  public void error(String message) { log("ERROR", message, null); }

  public void error(String message, String... details) { log("ERROR", message + " " + String.join(" ", details), null); }

  public void error(Throwable t) { log("ERROR", String.valueOf(t), t); }

  public void error(String message, Throwable t) { log("ERROR", message, t); }

  private void log(String level, String message, Throwable t) {
    synchronized (System.err) {
      System.err.println(level + " [" + myCategory + "] " + message);
      if (t != null) t.printStackTrace();
    }
  }
}
