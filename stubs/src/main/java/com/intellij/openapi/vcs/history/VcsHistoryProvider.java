// Stand-in for the IntelliJ platform: gives the history of a file.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

public interface VcsHistoryProvider {
  VcsDependentHistoryComponents getUICustomization(VcsHistorySession session, JComponent forShortcutRegistration);

  AnAction[] getAdditionalActions(Runnable refresher);

  boolean isDateOmittable();

  String getHelpId();

  VcsHistorySession createSessionFor(FilePath filePath) throws VcsException;

  void reportAppendableHistory(FilePath path, VcsAppendableHistorySessionPartner partner) throws VcsException;

  boolean supportsHistoryForDirectories();

  DiffFromHistoryHandler getHistoryDiffHandler();

  boolean canShowHistoryFor(VirtualFile file);
}
