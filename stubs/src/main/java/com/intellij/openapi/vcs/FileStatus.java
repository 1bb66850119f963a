// Stand-in for the IntelliJ platform: the status of a file in the change list; constants compared by identity.
package com.intellij.openapi.vcs;

/**
 * Only these eight statuses exist here, with no colors, whereas the platform's FileStatus is an
 * interface that defines more statuses.
 */
public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED", "Up to date");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED", "Modified");
  public static final FileStatus ADDED = new FileStatus("ADDED", "Added");
  public static final FileStatus DELETED = new FileStatus("DELETED", "Deleted");
  public static final FileStatus UNKNOWN = new FileStatus("UNKNOWN", "Unversioned");
  public static final FileStatus IGNORED = new FileStatus("IDEA_FILESTATUS_IGNORED", "Ignored");
  public static final FileStatus DELETED_FROM_FS = new FileStatus("DELETED_FROM_FILE_SYSTEM", "Deleted from disk");
  public static final FileStatus MODIFIED_WITHOUT_CHECKOUT = new FileStatus("HIJACKED", "Modified without checkout");

  private final String myId;
  private final String myText;

  private FileStatus(String id, String text) {
    myId = id;
    myText = text;
  }

  public String getId() { return myId; }

  public String getText() { return myText; }

  @Override
  public String toString() { return myId; }
}
