// Stand-in for the IntelliJ platform: a FilePath on the local disk; equal for equal paths.
package com.intellij.openapi.vcs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.file.Paths;

public class LocalFilePath implements FilePath {
  private final String myPath;
  private final boolean myDirectory;

  public LocalFilePath(String path, boolean isDirectory) {
    // A relative path is resolved against the JVM's working directory here, whereas IntelliJ's
    // LocalFilePath only canonicalizes it without making it absolute.
    myPath = Paths.get(path).toAbsolutePath().normalize().toString().replace(File.separatorChar, '/');
    myDirectory = isDirectory;
  }

  @Override
  public String getPath() { return myPath; }

  @Override
  public String getName() { return getIOFile().getName(); }

  @Override
  public File getIOFile() { return new File(myPath); }

  @Override
  public VirtualFile getVirtualFile() { return LocalFileSystem.getInstance().findFileByPath(myPath); }

  @Override
  public VirtualFile getVirtualFileParent() {
    File parent = getIOFile().getParentFile();
    return parent == null ? null : LocalFileSystem.getInstance().findFileByIoFile(parent);
  }

  @Override
  public boolean isDirectory() { return myDirectory; }

  @Override
  public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFileName(getName()); }

  @Override
  public String getPresentableUrl() { return getIOFile().getPath(); }

  @Override
  public boolean equals(Object o) { return o instanceof FilePath p && p.getPath().equals(myPath); }

  @Override
  public int hashCode() { return myPath.hashCode(); }

  @Override
  public String toString() { return myPath; }
}
