// Stand-in for the IntelliJ platform: progress of a rollback.
package com.intellij.openapi.vcs.rollback;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;

import java.util.List;

public interface RollbackProgressListener {
  RollbackProgressListener EMPTY = new RollbackProgressListener() {};

  default void determinate() {}

  default void indeterminate() {}

  default void accept(Change change) {}

  default void accept(FilePath filePath) {}

  default void accept(List<FilePath> paths) {}

  default void checkCanceled() {}
}
