// Stand-in for the IntelliJ platform: more helpers on VirtualFiles.
package com.intellij.openapi.vfs;

import java.io.IOException;

public class VfsUtil extends VfsUtilCore {
  public static void saveText(VirtualFile file, String text) throws IOException { file.setBinaryContent(text.getBytes(file.getCharset())); }
}
