// Stand-in for the IntelliJ platform: FilePath and VirtualFile look-ups.
package com.intellij.vcsUtil;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/**
 * Builds local FilePaths from files or strings and finds VirtualFiles via the local file system.
 */
public class VcsUtil {
  public static FilePath getFilePath(VirtualFile file) { return new LocalFilePath(file.getPath(), file.isDirectory()); }

  public static FilePath getFilePath(File file) { return new LocalFilePath(file.getPath(), file.isDirectory()); }

  public static FilePath getFilePath(String path) { return getFilePath(new File(path)); }

  public static FilePath getFilePath(String path, boolean isDirectory) { return new LocalFilePath(path, isDirectory); }

  public static VirtualFile getVirtualFile(String path) { return LocalFileSystem.getInstance().findFileByPath(path); }

  public static VirtualFile getVirtualFile(File file) { return LocalFileSystem.getInstance().findFileByIoFile(file); }
}
