// Stand-in for the IntelliJ platform: whether the IDE asks before a VCS operation.
package com.intellij.openapi.vcs;

public interface VcsShowConfirmationOption {
  enum Value { DO_NOTHING_SILENTLY, SHOW_CONFIRMATION, DO_ACTION_SILENTLY }

  Value getValue();

  void setValue(Value value);
}
