// Stand-in for the IntelliJ platform: the content of a file as it is on disk now.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.CharsetToolkit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CurrentContentRevision implements ContentRevision {
  protected final FilePath myFile;

  public CurrentContentRevision(FilePath file) { myFile = file; }

  public static ContentRevision create(FilePath file) {
    return file.getFileType().isBinary() ? new CurrentBinaryContentRevision(file) : new CurrentContentRevision(file);
  }

  public byte[] getContentAsBytes() throws VcsException {
    if (!myFile.getIOFile().isFile()) return null;
    try {
      return Files.readAllBytes(myFile.getIOFile().toPath());
    }
    catch (IOException e) {
      throw new VcsException(e);
    }
  }

  @Override
  public String getContent() throws VcsException {
    byte[] bytes = getContentAsBytes();
    // Always decodes the disk bytes as UTF-8; the platform reads a loaded document or the file's
    // own charset.
    return bytes == null ? null : CharsetToolkit.bytesToString(bytes, StandardCharsets.UTF_8);
  }

  @Override
  public FilePath getFile() { return myFile; }

  @Override
  public VcsRevisionNumber getRevisionNumber() { return VcsRevisionNumber.NULL; }

  @Override
  public String toString() { return "CurrentContentRevision:" + myFile; }

  public static class CurrentBinaryContentRevision extends CurrentContentRevision implements BinaryContentRevision {
    public CurrentBinaryContentRevision(FilePath file) { super(file); }

    @Override
    public byte[] getBinaryContent() throws VcsException { return getContentAsBytes(); }
  }
}
