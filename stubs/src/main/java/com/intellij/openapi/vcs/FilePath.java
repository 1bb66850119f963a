// Stand-in for the IntelliJ platform: a path of a file or folder, existing or not.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public interface FilePath {
  String getPath();

  String getName();

  File getIOFile();

  VirtualFile getVirtualFile();

  VirtualFile getVirtualFileParent();

  boolean isDirectory();

  FileType getFileType();

  String getPresentableUrl();
}
