// Stand-in for the IntelliJ platform: the history of a file.
package com.intellij.openapi.vcs.history;

import java.util.List;

public interface VcsHistorySession {
  List<VcsFileRevision> getRevisionList();

  VcsRevisionNumber getCurrentRevisionNumber();
}
