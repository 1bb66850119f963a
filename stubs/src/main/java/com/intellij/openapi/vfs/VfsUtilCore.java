// Stand-in for the IntelliJ platform: helpers on VirtualFiles.
package com.intellij.openapi.vfs;

import java.nio.file.Files;

public class VfsUtilCore {
  /**
   * Unlike the platform, skips visitFileEx and afterChildrenVisited and always returns CONTINUE.
   */
  public static VirtualFileVisitor.Result visitChildrenRecursively(VirtualFile file, VirtualFileVisitor<?> visitor) {
    if (visitor.visitFile(file) && file.isDirectory() && !Files.isSymbolicLink(file.toNioPath())) {
      for (VirtualFile child : file.getChildren()) visitChildrenRecursively(child, visitor);
    }
    return VirtualFileVisitor.Result.CONTINUE;
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    String a = ancestor.getPath();
    String f = file.getPath();
    if (f.equals(a)) return !strict;
    return f.startsWith(a.endsWith("/") ? a : a + "/");
  }
}
