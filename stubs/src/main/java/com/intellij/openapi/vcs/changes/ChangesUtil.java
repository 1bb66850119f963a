// Stand-in for the IntelliJ platform: helpers on changes.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public final class ChangesUtil {
  private ChangesUtil() {}

  public static FilePath getBeforePath(Change change) { return change.getBeforeRevision() == null ? null : change.getBeforeRevision().getFile(); }

  public static FilePath getAfterPath(Change change) { return change.getAfterRevision() == null ? null : change.getAfterRevision().getFile(); }

  public static FilePath getFilePath(Change change) {
    FilePath after = getAfterPath(change);
    return after != null ? after : getBeforePath(change);
  }
}
