// Stand-in for the IntelliJ platform: commits changes, and schedules added and deleted files.
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;

import java.util.List;
import java.util.Set;

public interface CheckinEnvironment {
  default RefreshableOnComponent createAdditionalOptionsPanel(CheckinProjectPanel panel, PairConsumer<Object, Object> additionalDataConsumer) { return null; }

  default String getDefaultMessageFor(FilePath[] filesToCheckin) { return null; }

  default String getHelpId() { return null; }

  String getCheckinOperationName();

  default List<VcsException> commit(List<? extends Change> changes, String preparedComment) {
    // Feedback is null here; the platform passes a new empty set.
    return commit(changes, preparedComment, new CommitContext(), null);
  }

  default List<VcsException> commit(List<? extends Change> changes, String commitMessage, CommitContext commitContext, Set<? super String> feedback) {
    // The platform's default returns null; this one calls the two-argument commit.
    return commit(changes, commitMessage);
  }

  List<VcsException> scheduleMissingFileForDeletion(List<? extends FilePath> files);

  List<VcsException> scheduleUnversionedFilesForAddition(List<? extends VirtualFile> files);

  default boolean keepChangeListAfterCommit(ChangeList changeList) { return false; }

  default boolean isRefreshAfterCommitNeeded() { return true; }
}
