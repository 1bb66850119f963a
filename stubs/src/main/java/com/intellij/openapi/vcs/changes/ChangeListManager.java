// Stand-in for the IntelliJ platform: asks each active VCS's change provider over the dirty scopes and answers from what it reported.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps one flat set of changes plus sets of other paths, with no named change lists, unlike the
 * platform's abstract ChangeListManager, whose implementation sorts changes into lists.
 */
public class ChangeListManager {
  private static final Logger LOG = Logger.getInstance(ChangeListManager.class);
  private final Project myProject;
  private final Object myUpdateLock = new Object();
  private final Set<Change> myChanges = new LinkedHashSet<>();
  private final Set<FilePath> myUnversioned = new LinkedHashSet<>();
  private final Set<FilePath> myIgnored = new LinkedHashSet<>();
  private final Set<FilePath> myLocallyDeleted = new LinkedHashSet<>();
  private final Set<FilePath> myModifiedWithoutCheckout = new LinkedHashSet<>();

  public ChangeListManager(Project project) { myProject = project; }

  public static ChangeListManager getInstance(Project project) { return project.getService(ChangeListManager.class); }

  /** Runs the change providers on a pooled thread over what is dirty. */
  public void scheduleUpdate() { ApplicationManager.getApplication().executeOnPooledThread(this::ensureUpToDate); }

  /** Runs the change providers over what is dirty now, on this thread, after any update already running. */
  public void ensureUpToDate() {
    synchronized (myUpdateLock) {
      if (!myProject.isDisposed()) update();
    }
  }

  @SuppressWarnings("unchecked")
  private void update() {
    Object[] dirty = VcsDirtyScopeManager.getInstance(myProject).takeDirty();
    boolean everything = (Boolean) dirty[0];
    Set<FilePath> files = (Set<FilePath>) dirty[1];
    Set<FilePath> dirs = (Set<FilePath>) dirty[2];
    if (!everything && files.isEmpty() && dirs.isEmpty()) return;
    ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(myProject);
    boolean clear = everything; // the old state stays readable while the providers run, as they may ask for it
    for (AbstractVcs vcs : vcsManager.getAllActiveVcss()) {
      Set<FilePath> scopeFiles = new LinkedHashSet<>();
      Set<FilePath> scopeDirs = new LinkedHashSet<>();
      for (VirtualFile root : vcsManager.getRootsUnderVcs(vcs)) {
        FilePath rootPath = VcsUtil.getFilePath(root);
        if (everything || dirs.stream().anyMatch(d -> isAncestor(d, rootPath))) scopeDirs.add(rootPath);
      }
      for (FilePath dir : dirs) if (vcsManager.getVcsFor(dir) == vcs) scopeDirs.add(dir);
      for (FilePath file : files) if (vcsManager.getVcsFor(file) == vcs) scopeFiles.add(file);
      VcsDirtyScope scope = new VcsDirtyScope(myProject, vcs, scopeFiles, scopeDirs, everything);
      ChangeProvider provider = vcs.getChangeProvider();
      if (provider == null || scope.isEmpty()) continue;
      Builder builder = new Builder();
      VcsIgnoreManager ignoreManager = VcsIgnoreManager.getInstance(myProject);
      try {
        // The gate passed here offers nothing, while the platform's gate lets a provider find or
        // add change lists as it reports.
        provider.getChanges(scope, builder, new ProgressIndicatorBase(), new ChangeListManagerGate() {});
      }
      catch (VcsException | RuntimeException e) {
        LOG.warn("Cannot get the changes of " + vcs.getName(), e);
        continue;
      }
      synchronized (this) {
        if (clear) clear();
        clear = false;
        myChanges.removeIf(c -> inScope(scope, ChangesUtil.getBeforePath(c)) || inScope(scope, ChangesUtil.getAfterPath(c)));
        myUnversioned.removeIf(scope::belongsTo);
        myIgnored.removeIf(scope::belongsTo);
        myLocallyDeleted.removeIf(scope::belongsTo);
        myModifiedWithoutCheckout.removeIf(scope::belongsTo);
        for (Change change : builder.myChanges) {
          myChanges.removeIf(c -> samePath(c, change));
          myChanges.add(change);
        }
        // Unversioned files that an ignored-file provider ignores are listed as ignored.
        for (FilePath file : builder.myUnversioned) (ignoreManager.isPotentiallyIgnoredFile(file) ? myIgnored : myUnversioned).add(file);
        myIgnored.addAll(builder.myIgnored);
        myLocallyDeleted.addAll(builder.myLocallyDeleted);
        myModifiedWithoutCheckout.addAll(builder.myModifiedWithoutCheckout);
      }
    }
    if (clear) synchronized (this) { clear(); }
  }

  private void clear() {
    myChanges.clear();
    myUnversioned.clear();
    myIgnored.clear();
    myLocallyDeleted.clear();
    myModifiedWithoutCheckout.clear();
  }

  private static boolean inScope(VcsDirtyScope scope, FilePath path) { return path != null && scope.belongsTo(path); }

  private static boolean samePath(Change a, Change b) {
    return Objects.equals(ChangesUtil.getFilePath(a), ChangesUtil.getFilePath(b));
  }

  private static boolean isAncestor(FilePath ancestor, FilePath path) {
    return path.getPath().equals(ancestor.getPath()) || path.getPath().startsWith(ancestor.getPath() + "/");
  }

  public synchronized List<Change> getAllChanges() { return new ArrayList<>(myChanges); }

  public synchronized Change getChange(FilePath file) {
    for (Change change : myChanges) if (file.equals(ChangesUtil.getAfterPath(change))) return change;
    for (Change change : myChanges) if (file.equals(ChangesUtil.getBeforePath(change))) return change;
    return null;
  }

  public Change getChange(VirtualFile file) { return getChange(VcsUtil.getFilePath(file)); }

  public synchronized List<FilePath> getUnversionedFilesPaths() { return new ArrayList<>(myUnversioned); }

  public synchronized List<FilePath> getIgnoredFilePaths() { return new ArrayList<>(myIgnored); }

  public synchronized boolean isUnversioned(VirtualFile file) { return myUnversioned.contains(VcsUtil.getFilePath(file)); }

  public boolean isIgnoredFile(VirtualFile file) { return isIgnoredFile(VcsUtil.getFilePath(file)); }

  public boolean isIgnoredFile(FilePath file) {
    synchronized (this) {
      if (myIgnored.contains(file)) return true;
    }
    return VcsIgnoreManager.getInstance(myProject).isPotentiallyIgnoredFile(file);
  }

  public FileStatus getStatus(VirtualFile file) {
    FilePath path = VcsUtil.getFilePath(file);
    Change change = getChange(path);
    if (change != null) return change.getFileStatus();
    synchronized (this) {
      if (myUnversioned.contains(path)) return FileStatus.UNKNOWN;
      if (myLocallyDeleted.contains(path)) return FileStatus.DELETED_FROM_FS;
      if (myModifiedWithoutCheckout.contains(path)) return FileStatus.MODIFIED_WITHOUT_CHECKOUT;
    }
    return isIgnoredFile(path) ? FileStatus.IGNORED : FileStatus.NOT_CHANGED;
  }

  private static final class Builder implements ChangelistBuilder {
    final Map<FilePath, Change> myChangesByPath = new LinkedHashMap<>();
    final Collection<Change> myChanges = myChangesByPath.values();
    final Set<FilePath> myUnversioned = new LinkedHashSet<>();
    final Set<FilePath> myIgnored = new LinkedHashSet<>();
    final Set<FilePath> myLocallyDeleted = new LinkedHashSet<>();
    final Set<FilePath> myModifiedWithoutCheckout = new LinkedHashSet<>();

    @Override
    public void processChange(Change change, VcsKey vcsKey) { myChangesByPath.put(ChangesUtil.getFilePath(change), change); }

    @Override
    public void processUnversionedFile(FilePath file) { myUnversioned.add(file); }

    @Override
    public void processLocallyDeletedFile(FilePath file) { myLocallyDeleted.add(file); }

    @Override
    public void processModifiedWithoutCheckout(VirtualFile file) { myModifiedWithoutCheckout.add(VcsUtil.getFilePath(file)); }

    @Override
    public void processIgnoredFile(FilePath file) { myIgnored.add(file); }
  }
}
