// Stand-in for the IntelliJ platform: a rollback environment with plain defaults.
package com.intellij.openapi.vcs.rollback;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public abstract class DefaultRollbackEnvironment implements RollbackEnvironment {
  /**
   * Fixed text here; the platform takes the name from a message bundle.
   */
  @Override
  public String getRollbackOperationName() { return "Rollback"; }

  @Override
  public void rollbackMissingFileDeletion(List<? extends FilePath> files, List<? super VcsException> exceptions, RollbackProgressListener listener) {}

  @Override
  public void rollbackModifiedWithoutCheckout(List<? extends VirtualFile> files, List<? super VcsException> exceptions, RollbackProgressListener listener) {}

  @Override
  public void rollbackIfUnchanged(VirtualFile file) {}
}
