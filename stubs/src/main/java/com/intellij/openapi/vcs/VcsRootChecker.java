// Stand-in for the IntelliJ platform: tells whether a folder is a root of a VCS.
package com.intellij.openapi.vcs;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class VcsRootChecker {
  public static final ExtensionPointName<VcsRootChecker> EXTENSION_POINT_NAME = ExtensionPointName.create("com.intellij.vcsRootChecker");

  public abstract VcsKey getSupportedVcs();

  public boolean isRoot(String path) { return false; }

  public boolean isVcsDir(String dirName) { return false; }
}
