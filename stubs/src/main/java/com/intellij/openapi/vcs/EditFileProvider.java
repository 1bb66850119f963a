// Stand-in for the IntelliJ platform: makes read-only files editable (a VCS check-out).
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

public interface EditFileProvider {
  void editFiles(VirtualFile[] files) throws VcsException;

  String getRequestText();
}
