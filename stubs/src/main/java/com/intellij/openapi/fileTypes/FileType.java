// Stand-in for the IntelliJ platform: the type of a file, known by its name.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
  String getName();

  boolean isBinary();

  default Icon getIcon() { return null; }
}
