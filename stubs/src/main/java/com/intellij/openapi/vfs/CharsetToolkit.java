// Stand-in for the IntelliJ platform: charset helpers.
package com.intellij.openapi.vfs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CharsetToolkit {
  public static final String UTF8 = "UTF-8";

  /** Decodes the bytes, skipping a byte-order mark of the charset. */
  public static String bytesToString(byte[] bytes, Charset charset) {
    int start = charset == StandardCharsets.UTF_8 && bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
    return new String(bytes, start, bytes.length - start, charset);
  }
}
