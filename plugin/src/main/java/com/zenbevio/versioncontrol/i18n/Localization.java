/*
 * Loads the "messages" bundle for the US locale once, through this class's own class loader, and
 * looks up display strings by key, optionally filling MessageFormat placeholders.
 */
package com.zenbevio.versioncontrol.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization {
  private static ResourceBundle BUNDLE;

  public static void initialize() {
    if (BUNDLE != null) {
      return;
    }
    BUNDLE = ResourceBundle.getBundle("messages", Locale.US, Localization.class.getClassLoader());
  }

  /**
   * A key missing from the bundle yields a marker string holding the key. Before initialize has
   * run, BUNDLE is null, so the NullPointerException branch returns the key wrapped in
   * "!NullReference" markers.
   */
  public static String bind(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return "[UNLOCALIZED: " + key;
    } catch (NullPointerException e) {
      return "!NullReference: " + key + "!";
    }
  }

  public static String bind(String key, Object... args) {
    try {
      return MessageFormat.format(bind(key), args);
    } catch (MissingResourceException e) {
      return key;
    } catch (NullPointerException e) {
      return "!" + key + "!";
    }
  }
}
