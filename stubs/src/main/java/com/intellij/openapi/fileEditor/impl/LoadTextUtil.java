// Stand-in for the IntelliJ platform: decodes file bytes to text with the file's charset.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;

public final class LoadTextUtil {
  private LoadTextUtil() {}

  public static CharSequence getTextByBinaryPresentation(byte[] bytes, VirtualFile file) {
    return CharsetToolkit.bytesToString(bytes, file.getCharset());
  }
}
