package com.zenbevio.versioncontrol.application.changes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcsRevisionNumber;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A content revision
 * that reads its content from the virtual file's attribute when it is cached there.
 */
public class PlasticCachingContentRevision extends PlasticContentRevision {
  private static final Logger LOG = Logger.getInstance(PlasticCachingContentRevision.class);

  /**
   * The attribute is stored per virtual file under "plastic.content", version 1, without a fixed
   * size.
   */
  private static final FileAttribute PLASTIC_CONTENT_ATTRIBUTE
      = new FileAttribute("plastic.content", 1, false);

  /**
   * Constructs a instance of this class.
   *
   * @param project         The current project.
   * @param filePath        The path to the file
   * @param currentFilePath Optional. The path to query the file revision for.
   * @param revNumber       The revision number.
   */
  private PlasticCachingContentRevision(final Project project,
                                        final FilePath filePath,
                                        final FilePath currentFilePath,
                                        final PlasticVcsRevisionNumber revNumber) {
    super(project, filePath, currentFilePath, revNumber);
  }

  @Override
  @Nullable
  public String getContent() throws VcsException {
    // Without a current path there is no virtual file to hold cached content, so the repository or
    // local lookup of the superclass is used.
    if (mCurrentPath == null) {
      return super.getContent();
    }

    VirtualFile vFile = mCurrentPath.getVirtualFile();
    if (vFile == null) {
      return super.getContent();
    }

    String content = null;

    // A read failure is logged and handled like a missing cache entry.
    try {
      content = loadCachedContent(vFile);
    } catch (IOException e) {
      LOG.error(e);
    }

    // Null means nothing was saved for this file, or the read failed.
    if (content == null) {
      return super.getContent();
    }

    return content;
  }

  /**
   * Snapshots the file's present bytes as its cached content. Later text revisions whose current
   * path is this file return the snapshot instead of querying the repository. Failures are logged,
   * not thrown.
   */
  public static void saveCurrentContent(VirtualFile vFile) {
    try {
      PLASTIC_CONTENT_ATTRIBUTE.writeAttributeBytes(vFile, vFile.contentsToByteArray());
    } catch (IOException e) {
      LOG.error(e);
    }
  }

  /**
   * Creates a content revision.
   *
   * @param project        The current project.
   * @param path           The path to the file
   * @param useDiskContent True to use the current file content on disk.
   * @param currentPath    The path to query the file revision for.
   * @return Returns the created content revision. Cant be null.
   */
  @NotNull
  public static ContentRevision createRevision(final Project project,
                                               final String path,
                                               boolean useDiskContent,
                                               final String currentPath) {
    final FilePath file = VcsUtil.getFilePath(path, false);
    final FilePath currentFile = VcsUtil.getFilePath(currentPath, false);

    // Disk content ignores currentPath and the revision numbers; the content is whatever is on
    // disk when read.
    if (useDiskContent) {
      return CurrentContentRevision.create(file);
    }

    // Binary files never use the attribute cache. With a null revision number they return null
    // content.
    if (file.getFileType().isBinary()) {
      return new PlasticBinaryContentRevision(project, file, currentFile, null);
    }

    return new PlasticCachingContentRevision(project, file, currentFile, null);
  }

  /**
   * Creates a content revision.
   *
   * @param project     The current project.
   * @param path        The path to the file
   * @param currentPath The path to query the file revision for.
   * @return Returns the created content revision. Cant be null.
   */
  @NotNull
  public static ContentRevision create(final Project project,
                                       @NotNull final FilePath path,
                                       @NotNull final FilePath currentPath) {
    if (path.getFileType().isBinary()) {
      return new PlasticBinaryContentRevision(project, path, currentPath, null);
    }

    return new PlasticCachingContentRevision(project, path, currentPath, null);
  }

  @Nullable
  private static String loadCachedContent(final VirtualFile vFile)
      throws IOException {
    final byte[] bytes = PLASTIC_CONTENT_ATTRIBUTE.readAttributeBytes(vFile);

    if (bytes == null) {
      return null;
    }

    // The bytes are decoded using the charset detection applied to the virtual file.
    CharSequence text = LoadTextUtil.getTextByBinaryPresentation(bytes, vFile);
    return text.toString();
  }
}
