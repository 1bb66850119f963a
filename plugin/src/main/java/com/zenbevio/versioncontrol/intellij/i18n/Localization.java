/*
 * Loads the US-English "messages" resource bundle once and looks up strings by key, formatting
 * them with MessageFormat when arguments are given. initialize must run before bind; otherwise the
 * null bundle sends bind into its NullPointerException path.
 */
package com.zenbevio.versioncontrol.intellij.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization {
    private static ResourceBundle BUNDLE;

    static public void initialize() {
        if (BUNDLE != null)
            return;
        // Uses this class's loader so the bundle is found among the plugin's resources.
        BUNDLE = ResourceBundle.getBundle("messages", Locale.US, Localization.class.getClassLoader());
    }

    static public String bind(String key) {
        try {
            return BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return "[UNLOCALIZED: " + key;
        }
        catch (NullPointerException e) {
            return "!NullReference: " + key + "!";
        }
    }
    static public String bind(String key, Object... args) {
        try {
            // The pattern comes from bind(key), so a missing key formats the marker text instead.
            return MessageFormat.format(bind(key), args);
        }
        catch (MissingResourceException e) {
            return key;
        }
        catch (NullPointerException e) {
            return "!" + key + "!";
        }
    }
}
