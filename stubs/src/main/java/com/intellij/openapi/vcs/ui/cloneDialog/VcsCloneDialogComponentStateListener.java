// Stand-in for the IntelliJ platform: lets a clone page enable the dialog's OK button.
package com.intellij.openapi.vcs.ui.cloneDialog;

public interface VcsCloneDialogComponentStateListener {
  void onOkActionEnabled(boolean enabled);

  default void onListItemChanged() {}
}
