package com.zenbevio.versioncontrol.application.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;
import com.zenbevio.versioncontrol.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.operations.GetRevisionContentOperation;

/**
 * A revision subclass
 * that represents binary content in a Plastic repository.
 */
public class PlasticBinaryContentRevision extends PlasticContentRevision implements BinaryContentRevision {
  /**
   * Constructs a instance of this class.
   *
   * @param project         The current project.
   * @param filePath        The path to the file
   * @param currentFilePath Optional. The path to query the file revision for.
   * @param revNumber       The revision number.
   */
  public PlasticBinaryContentRevision(final Project project,
                                      final FilePath filePath,
                                      final FilePath currentFilePath,
                                      final PlasticVcsRevisionNumber revNumber) {
    super(project, filePath, currentFilePath, revNumber);
  }

  /**
   * Returns the revision content
   * as a binary data array.
   *
   * @return Returns the revision content
   * or null if it cant be retrieved.
   */
  @Override
  public byte[] getBinaryContent() throws VcsException {
    // With no revision number this returns null, since the lazy lookup done by the text path in
    // PlasticContentRevision is not done here.
    if (mRevisionNumber == null) {
      return null;
    }

    // The spec has the form "revid:<id>@<repository spec>", for example revision id 42 gives
    // "revid:42@" followed by the repository spec.
    GetRevisionContentOperation getRev = new GetRevisionContentOperation(
        mFilePath.getPath(), "revid:" + mRevisionNumber.getRevId() + "@" + mRevisionNumber.getRepositorySpec());

    // The operation must run before its content data is read.
    getRev.execute();

    return getRev.getContentData();
  }

  /**
   * Both byte accessors go to the repository on every call; nothing is cached.
   */
  @Override
  public byte[] getContentAsBytes() throws VcsException {
    return getBinaryContent();
  }
}
