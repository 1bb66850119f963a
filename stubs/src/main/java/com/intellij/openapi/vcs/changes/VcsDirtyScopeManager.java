// Stand-in for the IntelliJ platform: collects what became dirty and has the change list asked again on a pooled thread.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Set;

public class VcsDirtyScopeManager {
  private final Project myProject;
  private boolean myEverythingDirty;
  private Set<FilePath> myDirtyFiles = new LinkedHashSet<>();
  private Set<FilePath> myDirtyDirectories = new LinkedHashSet<>();

  public VcsDirtyScopeManager(Project project) {
    myProject = project;
    VirtualFileManager.getInstance().addAsyncFileListener(this::vfsChanged, project);
  }

  /** Files changed through the VFS or found changed by a refresh are dirty afterwards, where a VCS is mapped. */
  private AsyncFileListener.ChangeApplier vfsChanged(List<? extends VFileEvent> events) {
    List<FilePath> files = new ArrayList<>();
    List<FilePath> dirs = new ArrayList<>();
    for (VFileEvent event : events) {
      if (event instanceof VFileCreateEvent create) (create.isDirectory() ? dirs : files).add(VcsUtil.getFilePath(create.getPath(), create.isDirectory()));
      else if (event instanceof VFileMoveEvent move) {
        boolean directory = move.getFile().isDirectory();
        (directory ? dirs : files).add(VcsUtil.getFilePath(move.getOldPath(), directory));
        (directory ? dirs : files).add(VcsUtil.getFilePath(move.getNewPath(), directory));
      }
      else if (event instanceof VFilePropertyChangeEvent property) {
        boolean directory = property.getFile().isDirectory();
        (directory ? dirs : files).add(VcsUtil.getFilePath(property.getOldPath(), directory));
        (directory ? dirs : files).add(VcsUtil.getFilePath(property.getNewPath(), directory));
      }
      else {
        boolean directory = event.getFile().isDirectory();
        (directory ? dirs : files).add(VcsUtil.getFilePath(event.getPath(), directory));
      }
    }
    ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(myProject);
    files.removeIf(f -> vcsManager.getVcsFor(f) == null);
    dirs.removeIf(d -> vcsManager.getVcsFor(d) == null);
    if (files.isEmpty() && dirs.isEmpty()) return null;
    return new AsyncFileListener.ChangeApplier() {
      @Override
      public void afterVfsChange() { filePathsDirty(files, dirs); }
    };
  }

  public static VcsDirtyScopeManager getInstance(Project project) { return project.getService(VcsDirtyScopeManager.class); }

  public void markEverythingDirty() {
    synchronized (this) {
      myEverythingDirty = true;
    }
    scheduleUpdate();
  }

  public void fileDirty(VirtualFile file) { fileDirty(VcsUtil.getFilePath(file)); }

  public void fileDirty(FilePath file) {
    synchronized (this) {
      myDirtyFiles.add(file);
    }
    scheduleUpdate();
  }

  public void dirDirtyRecursively(VirtualFile dir) { dirDirtyRecursively(VcsUtil.getFilePath(dir)); }

  public void dirDirtyRecursively(FilePath dir) {
    synchronized (this) {
      myDirtyDirectories.add(dir);
    }
    scheduleUpdate();
  }

  public void filePathsDirty(Collection<? extends FilePath> files, Collection<? extends FilePath> dirs) {
    synchronized (this) {
      if (files != null) myDirtyFiles.addAll(files);
      if (dirs != null) myDirtyDirectories.addAll(dirs);
    }
    scheduleUpdate();
  }

  private void scheduleUpdate() {
    if (!myProject.isDisposed()) ChangeListManager.getInstance(myProject).scheduleUpdate();
  }

  /** Takes what is dirty now and forgets it: { everything?, files, recursive folders }. */
  synchronized Object[] takeDirty() {
    Object[] dirty = {myEverythingDirty, myDirtyFiles, myDirtyDirectories};
    myEverythingDirty = false;
    myDirtyFiles = new LinkedHashSet<>();
    myDirtyDirectories = new LinkedHashSet<>();
    return dirty;
  }
}
