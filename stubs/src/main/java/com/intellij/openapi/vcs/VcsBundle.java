// Stand-in for the IntelliJ platform: the platform's VCS texts.
package com.intellij.openapi.vcs;

import java.text.MessageFormat;
import java.util.Map;

public final class VcsBundle {
  /**
   * One text only, unlike the platform's full bundle.
   */
  private static final Map<String, String> TEXTS = Map.of(
    "progress.title.version.control.processing.changed.files", "Processing changed files");

  private VcsBundle() {}

  public static String message(String key, Object... params) {
    String text = TEXTS.get(key);
    return text == null ? key : MessageFormat.format(text, params);
  }
}
