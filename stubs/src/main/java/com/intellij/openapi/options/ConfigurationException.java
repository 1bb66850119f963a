// Stand-in for the IntelliJ platform: a settings page refusing to apply.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
    private final String mTitle;

    public ConfigurationException(String message) {
        this(message, "Cannot Save Settings");
    }

    public ConfigurationException(String message, String title) {
        super(message);
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
