// Stand-in for the IntelliJ platform: a named list of changes.
package com.intellij.openapi.vcs.changes;

import java.util.Collection;

public interface ChangeList {
  Collection<Change> getChanges();

  String getName();

  String getComment();
}
