// Stand-in for the IntelliJ platform: a revision of a file in its history.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.vcs.RepositoryLocation;
import com.intellij.openapi.vcs.VcsException;

import java.io.IOException;
import java.util.Date;

public interface VcsFileRevision {
  VcsRevisionNumber getRevisionNumber();

  Date getRevisionDate();

  String getAuthor();

  String getCommitMessage();

  String getBranchName();

  RepositoryLocation getChangedRepositoryPath();

  byte[] loadContent() throws IOException, VcsException;

  byte[] getContent() throws IOException, VcsException;

  default String getRevisionId() { return getRevisionNumber().asString(); }
}
