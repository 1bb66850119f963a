// Stand-in for the IntelliJ platform: revisions of a file for the diff viewer.
package com.intellij.openapi.vcs.diff;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

public interface DiffProvider {
  VcsRevisionNumber getCurrentRevision(VirtualFile file);

  ItemLatestState getLastRevision(VirtualFile file);

  ItemLatestState getLastRevision(FilePath filePath);

  ContentRevision createFileContent(VcsRevisionNumber revisionNumber, VirtualFile selectedFile);

  VcsRevisionNumber getLatestCommittedRevision(VirtualFile vcsRoot);
}
