/*
 * Text revision whose content can come from a snapshot stored in a file attribute on the current
 * file rather than from the server. saveCurrentContent writes that snapshot. getContent reads it
 * back when it exists, and otherwise falls through to the parent's lazy server fetch. The two
 * factories choose between this class and the binary variant by file type; createRevision can also
 * return plain disk content instead.
 */
package com.zenbevio.versioncontrol.intellij.application.changes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcsRevisionNumber;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text content revision backed by a cache stored in a file attribute of the current file.
 * saveCurrentContent() stores the file content in that attribute, and getContent() returns
 * the stored content when present instead of fetching the revision from the server.
 */

public class PlasticCachingContentRevision extends PlasticContentRevision {
  private static final Logger LOG = Logger.getInstance(PlasticCachingContentRevision.class);
  /**
   * Every cache read and write goes through this single attribute, identified by name and version.
   */
  private static final FileAttribute PLASTIC_CONTENT_ATTRIBUTE = new FileAttribute("plastic.content", 1, false);

  private PlasticCachingContentRevision(Project project, FilePath path, FilePath currentPath, PlasticVcsRevisionNumber revisionNumber) {
    super(project, path, currentPath, revisionNumber);
  }

  @Override
  @Nullable
  public String getContent() throws VcsException {
    // Without a current path there is no file to read the attribute from, so the parent's server
    // lookup is used.
    if (mCurrentPath == null) {
      return super.getContent();
    }

    final VirtualFile vFile = mCurrentPath.getVirtualFile();
    if (vFile == null) {
      return super.getContent();
    }

    String content = null;
    try {
      content = loadCachedContent(vFile);
    }
    catch (IOException e) {
      // A read failure is only logged; content stays null and the server path below is taken.
      LOG.error(e);
    }

    return content != null ? content : super.getContent();
  }

  /**
   * Overwrites any earlier snapshot with the file's present bytes. Later revisions whose current
   * path is this file return the snapshot. Nothing in this class removes it.
   */
  public static void saveCurrentContent(VirtualFile vFile) {
    try {
      PLASTIC_CONTENT_ATTRIBUTE.writeAttributeBytes(vFile, vFile.contentsToByteArray());
    }
    catch (IOException e) {
      LOG.error(e);
    }
  }

  @NotNull
  public static ContentRevision createRevision(Project project, String path, boolean useDiskContent, String currentPath) {
    final FilePath file = VcsUtil.getFilePath(path, false);
    final FilePath currentFile = VcsUtil.getFilePath(currentPath, false);
    if (useDiskContent) {
      return CurrentContentRevision.create(file);
    }

    // The revision number is left null, so a text revision resolves it lazily on first fetch. A
    // binary one returns null content, because it never looks the number up.
    return !file.getFileType().isBinary() ?
        new PlasticCachingContentRevision(project, file, currentFile, null)
                                          : new PlasticBinaryContentRevision(project, file, currentFile, null);
  }
  @NotNull
  public static ContentRevision create(Project project, @NotNull FilePath path, @NotNull FilePath currentPath) {
    return !path.getFileType().isBinary() ? new PlasticCachingContentRevision(project, path, currentPath, null)
                                          : new PlasticBinaryContentRevision(project, path, currentPath, null);
  }

  /**
   * Returns null when the attribute has never been written. Stored bytes go through the same
   * bytesToString conversion the parent applies to server content.
   */
  @Nullable private static String loadCachedContent(VirtualFile vFile) throws IOException {
    byte[] bytes = PLASTIC_CONTENT_ATTRIBUTE.readAttributeBytes(vFile);
    if (bytes == null) {
      return null;
    }

    return ActionUtils.bytesToString(bytes);
  }
}
