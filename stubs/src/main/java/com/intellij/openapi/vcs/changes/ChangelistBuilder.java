// Stand-in for the IntelliJ platform: what a change provider reports to.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.VirtualFile;

public interface ChangelistBuilder {
  void processChange(Change change, VcsKey vcsKey);

  void processUnversionedFile(FilePath file);

  void processLocallyDeletedFile(FilePath file);

  void processModifiedWithoutCheckout(VirtualFile file);

  void processIgnoredFile(FilePath file);
}
