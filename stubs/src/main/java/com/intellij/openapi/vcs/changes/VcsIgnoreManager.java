// Stand-in for the IntelliJ platform: asks the ignored-file providers whether a file is ignored.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

public class VcsIgnoreManager {
  private final Project myProject;

  public VcsIgnoreManager(Project project) { myProject = project; }

  public static VcsIgnoreManager getInstance(Project project) { return project.getService(VcsIgnoreManager.class); }

  public boolean isPotentiallyIgnoredFile(VirtualFile file) { return isPotentiallyIgnoredFile(VcsUtil.getFilePath(file)); }

  /** The project's workspace file, and whatever an ignored-file provider ignores. */
  public boolean isPotentiallyIgnoredFile(FilePath path) {
    if (path.getPath().equals(myProject.getBasePath() + "/.idea/workspace.xml")) return true;
    for (IgnoredFileProvider provider : IgnoredFileProvider.IGNORE_FILE.getExtensionList()) {
      if (provider.isIgnoredFile(myProject, path)) return true;
    }
    return false;
  }
}
