// Stand-in for the IntelliJ platform: string helpers.
package com.intellij.openapi.util.text;

public class StringUtil {
    /** Replaces every CRLF, CR or LF by the given separator. */
    public static String convertLineSeparators(String text, String newSeparator) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", newSeparator);
    }

    public static String convertLineSeparators(String text) {
        return convertLineSeparators(text, "\n");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
