// Stand-in for the IntelliJ platform: a file or mask ignored by a VCS.
package com.intellij.openapi.vcs.changes;

public interface IgnoredFileDescriptor {
  String getPath();

  String getMask();
}
