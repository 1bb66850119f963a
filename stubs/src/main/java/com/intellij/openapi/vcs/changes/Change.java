// Stand-in for the IntelliJ platform: a change of one file: its revision before and after.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

public class Change {
  public enum Type { MODIFICATION, NEW, DELETED, MOVED }

  private final ContentRevision myBeforeRevision;
  private final ContentRevision myAfterRevision;
  private final FileStatus myFileStatus;

  public Change(ContentRevision beforeRevision, ContentRevision afterRevision) { this(beforeRevision, afterRevision, null); }

  public Change(ContentRevision beforeRevision, ContentRevision afterRevision, FileStatus fileStatus) {
    myBeforeRevision = beforeRevision;
    myAfterRevision = afterRevision;
    // The platform asserts that at least one revision is given; this stub has no such check, so
    // two nulls give ADDED here and getType then returns NEW.
    myFileStatus = fileStatus != null ? fileStatus
                   : beforeRevision == null ? FileStatus.ADDED : afterRevision == null ? FileStatus.DELETED : FileStatus.MODIFIED;
  }

  public ContentRevision getBeforeRevision() { return myBeforeRevision; }

  public ContentRevision getAfterRevision() { return myAfterRevision; }

  public FileStatus getFileStatus() { return myFileStatus; }

  public Type getType() {
    if (myBeforeRevision == null) return Type.NEW;
    if (myAfterRevision == null) return Type.DELETED;
    return isMoved() || isRenamed() ? Type.MOVED : Type.MODIFICATION;
  }

  public boolean isRenamed() {
    return myBeforeRevision != null && myAfterRevision != null && !myBeforeRevision.getFile().getName().equals(myAfterRevision.getFile().getName());
  }

  public boolean isMoved() {
    return myBeforeRevision != null && myAfterRevision != null
           && !Objects.equals(myBeforeRevision.getFile().getIOFile().getParent(), myAfterRevision.getFile().getIOFile().getParent());
  }

  public VirtualFile getVirtualFile() { return myAfterRevision == null ? null : myAfterRevision.getFile().getVirtualFile(); }

  @Override
  public boolean equals(Object o) {
    return o instanceof Change c && Objects.equals(path(c.myBeforeRevision), path(myBeforeRevision)) && Objects.equals(path(c.myAfterRevision), path(myAfterRevision));
  }

  @Override
  public int hashCode() { return Objects.hash(path(myBeforeRevision), path(myAfterRevision)); }

  private static Object path(ContentRevision revision) { return revision == null ? null : revision.getFile(); }

  @Override
  public String toString() {
    return getType() + ": " + (myBeforeRevision == null ? "" : path(myBeforeRevision)) + (myAfterRevision == null || getType() == Type.MODIFICATION ? "" : " -> " + path(myAfterRevision));
  }
}
