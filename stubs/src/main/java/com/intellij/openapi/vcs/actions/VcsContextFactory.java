// Stand-in for the IntelliJ platform: makes FilePaths.
package com.intellij.openapi.vcs.actions;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public interface VcsContextFactory {
  FilePath createFilePathOn(File file, boolean isDirectory);

  FilePath createFilePathOn(VirtualFile file);

  /**
   * A new factory each call; the platform returns one application service.
   */
  static VcsContextFactory getInstance() {
    return new VcsContextFactory() {
      @Override
      public FilePath createFilePathOn(File file, boolean isDirectory) { return new LocalFilePath(file.getPath(), isDirectory); }

      @Override
      public FilePath createFilePathOn(VirtualFile file) { return new LocalFilePath(file.getPath(), file.isDirectory()); }
    };
  }
}
