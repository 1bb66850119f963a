// Stand-in for the IntelliJ platform: the content of a binary file at one revision.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.VcsException;

public interface BinaryContentRevision extends ContentRevision {
  byte[] getBinaryContent() throws VcsException;

  byte[] getContentAsBytes() throws VcsException;
}
