// Stand-in for the IntelliJ platform: receives a history as its revisions are found.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.vcs.VcsException;

public interface VcsAppendableHistorySessionPartner {
  void reportCreatedEmptySession(VcsAbstractHistorySession session);

  void acceptRevision(VcsFileRevision revision);

  default void reportException(VcsException exception) {}

  default void finished() {}
}
