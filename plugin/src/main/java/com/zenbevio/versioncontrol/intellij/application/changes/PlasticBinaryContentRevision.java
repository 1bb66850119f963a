/*
 * Binary counterpart of the text revision: it fetches a revision's raw bytes from the server and
 * returns them without converting them to text or caching them. The lookup uses only a revision
 * number already set on the object, and getContentAsBytes simply delegates to getBinaryContent.
 */
package com.zenbevio.versioncontrol.intellij.application.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.BinaryContentRevision;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.intellij.operations.GetRevisionContentOperation;

public class PlasticBinaryContentRevision extends PlasticContentRevision implements BinaryContentRevision {
  public PlasticBinaryContentRevision(Project project, FilePath filePath, FilePath currentRevisionPath, PlasticVcsRevisionNumber revNumber) {
    super(project, filePath, currentRevisionPath, revNumber);
  }

  @Override
  public byte[] getBinaryContent() throws VcsException {
    // The field is checked directly, with no lookup by path as in the parent's getContent, so an
    // instance built with a null number always returns null here.
    if (mRevisionNumber == null) {
      return null;
    }

    // The revision spec has the form revid:<revId>@<repositorySpec>; revId 42 with spec "r@s"
    // gives "revid:42@r@s".
    final GetRevisionContentOperation getRev = new GetRevisionContentOperation(
        mFilePath.getPath(),
        "revid:" + mRevisionNumber.getRevId() + "@" + mRevisionNumber.getRepositorySpec());
    getRev.execute();
    return getRev.getContentData();
  }

  @Override
  public byte[] getContentAsBytes() throws VcsException {
    return getBinaryContent();
  }
}
