// Stand-in for the IntelliJ platform: a history session over a list of revisions.
package com.intellij.openapi.vcs.history;

import java.util.ArrayList;
import java.util.List;

public abstract class VcsAbstractHistorySession implements VcsHistorySession {
  private final List<VcsFileRevision> myRevisions;
  private VcsRevisionNumber myCurrentRevisionNumber;

  public VcsAbstractHistorySession(List<? extends VcsFileRevision> revisions, VcsRevisionNumber currentRevisionNumber) {
    myRevisions = new ArrayList<>(revisions);
    myCurrentRevisionNumber = currentRevisionNumber;
  }

  public VcsAbstractHistorySession(List<? extends VcsFileRevision> revisions) { this(revisions, null); }

  protected abstract VcsRevisionNumber calcCurrentRevisionNumber();

  public abstract VcsHistorySession copy();

  @Override
  public List<VcsFileRevision> getRevisionList() { return myRevisions; }

  @Override
  public synchronized VcsRevisionNumber getCurrentRevisionNumber() {
    if (myCurrentRevisionNumber == null) myCurrentRevisionNumber = calcCurrentRevisionNumber();
    return myCurrentRevisionNumber;
  }

  public HistoryAsTreeProvider getHistoryAsTreeProvider() { return null; }
}
