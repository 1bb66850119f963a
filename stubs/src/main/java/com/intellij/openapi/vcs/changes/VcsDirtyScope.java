// Stand-in for the IntelliJ platform: the files and folders of one VCS whose changes must be asked for again.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;

import java.util.Collections;
import java.util.Set;

public class VcsDirtyScope {
  private final Project myProject;
  private final AbstractVcs myVcs;
  private final Set<FilePath> myDirtyFiles;
  private final Set<FilePath> myDirtyDirectories;
  private final boolean myEverythingDirty;

  public VcsDirtyScope(Project project, AbstractVcs vcs, Set<FilePath> dirtyFiles, Set<FilePath> recursivelyDirtyDirectories, boolean everythingDirty) {
    myProject = project;
    myVcs = vcs;
    myDirtyFiles = Collections.unmodifiableSet(dirtyFiles);
    myDirtyDirectories = Collections.unmodifiableSet(recursivelyDirtyDirectories);
    myEverythingDirty = everythingDirty;
  }

  public Project getProject() { return myProject; }

  public AbstractVcs getVcs() { return myVcs; }

  public Set<FilePath> getDirtyFiles() { return myDirtyFiles; }

  public Set<FilePath> getRecursivelyDirtyDirectories() { return myDirtyDirectories; }

  public boolean wasEveryThingDirty() { return myEverythingDirty; }

  public boolean isEmpty() { return myDirtyFiles.isEmpty() && myDirtyDirectories.isEmpty(); }

  /** Under a recursively dirty folder, a dirty file itself, or a direct child of a dirty folder. */
  public boolean belongsTo(FilePath path) {
    String p = path.getPath();
    for (FilePath dir : myDirtyDirectories) {
      if (p.equals(dir.getPath()) || p.startsWith(dir.getPath().endsWith("/") ? dir.getPath() : dir.getPath() + "/")) return true;
    }
    String parent = path.getIOFile().getParent();
    for (FilePath file : myDirtyFiles) {
      if (p.equals(file.getPath()) || file.isDirectory() && parent != null && new java.io.File(parent).equals(file.getIOFile())) return true;
    }
    return false;
  }

  @Override
  public String toString() { return "VcsDirtyScope[" + (myEverythingDirty ? "everything, " : "") + "files=" + myDirtyFiles + ", dirs=" + myDirtyDirectories + "]"; }
}
