/*
 * Builds the IDE's pending-changes view for Plastic workspaces. getChanges runs getProjectStatus
 * inside a non-cancelable section, which queries GetChangesCommand either per dirty path or once
 * for the whole workspace. processFile sorts each returned ChangeInfo into one bucket of a
 * ProjectStatus. processStatusIntoChangelist then reports each bucket to the ChangelistBuilder as
 * IntelliJ Change objects or as ignored or unversioned paths. A lazily built PlasticEphemeralShell
 * is kept in a field and reused by every query this provider makes.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commands.GetChangesCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.change.ChangeCategory;
import com.codicesoftware.plastic.commontypes.change.ChangeInfo;
import com.codicesoftware.plastic.commontypes.change.ChangeTypes;
import com.codicesoftware.plastic.commontypes.change.MovedChangeInfo;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerGate;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.changes.ChangelistBuilder;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.VcsDirtyScope;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.changes.PlasticContentRevision;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "AlibabaUndefineMagicConstant", "AlibabaLowerCamelCaseVariableNaming"})
public class PlasticChangeProvider implements ChangeProvider {
  // Store log for java class
  private static final Logger LOG = Logger.getInstance(PlasticChangeProvider.class);

  // Above 50 recursively dirty directories, getProjectStatus queries the whole workspace once
  // instead of each directory.
  private static final int MAX_DIRTY_DIRS_SIZE = 50;
  // Above 300 dirty files, the per-file queries are likewise replaced by one workspace-wide query.
  private static final int MAX_DIRTY_FILES_SIZE = 300;

  private static final String REQUIRED_MIN_CM_VERSION_FOR_GET_CHANGES_WITH_REVID = "11.0.16.9901";

  // Created on first use by getPlasticEphemeralShell and then shared by every later
  // GetChangesCommand call.
  private PlasticEphemeralShell mPlasticEphemeralShell;

  // Returns false, so the platform is told this provider does not need modified-document tracking.
  public boolean isModifiedDocumentTrackingRequired() {
    return false;
  }

  // Entry point the platform calls with a dirty scope; it collects the status and then reports it.
  // Nothing is reported when the project is already disposed or no status was produced.
  public void getChanges(@NotNull VcsDirtyScope dirtyScope,
                         @NotNull ChangelistBuilder builder,
                         @NotNull ProgressIndicator progress,
                         @NotNull ChangeListManagerGate addGate)
      throws VcsException {
    Project project = dirtyScope.getProject();

    if (project.isDisposed()) {
      return;
    }
    ChangeListManager changeListMgr = ChangeListManager.getInstance(project);

    // The status query runs synchronously through the runnable so that it cannot be interrupted
    // halfway through filling the buckets.
    ProjectStatusRunnable runnable = new ProjectStatusRunnable(dirtyScope);
    ProgressManager.getInstance().executeNonCancelableSection(runnable);
    ProjectStatus status = runnable.getStatus();

    // Covers the runnable finishing without having stored a status, in which case the builder
    // receives nothing.
    if (status == null) {
      LOG.warn("Unable to retrieve status");
      return;
    }

    LOG.debug("PRIVATE: " + status.Private);
    LOG.debug("ADDED: " + status.Added);
    LOG.debug("CHANGED: " + status.Changed);
    LOG.debug("CHECKEDOUT: " + status.CheckedOut);
    LOG.debug("COPIED: " + status.Copied);
    LOG.debug("IGNORED: " + status.Ignored);
    LOG.debug("DELETED: " + status.Deleted);
    LOG.debug("MOVED: " + status.Moved);
    LOG.debug("UNKNOWN: " + status.Unknown);

    processStatusIntoChangelist(builder, changeListMgr, status, progress);
  }

  // Creates an empty ProjectStatus and fills it through processChanges. Without workspace info the
  // repository spec is the empty string. If the scope is large and there is also no workspace, the
  // status is returned with all buckets empty.
  @NotNull
  private ProjectStatus getProjectStatus(@NotNull VcsDirtyScope dirtyScope) {
    Project project = dirtyScope.getProject();

    WorkspaceInfo wkInfo = PlasticManager.getInstance(project).getWorkspaceInfo();
    ProjectStatus result = new ProjectStatus(project,
                                             wkInfo != null
                                                 ? PlasticManager.getInstance(project).getRepositorySpecForWkGuid(wkInfo.getGuid())
                                                 : "");
    // Example: with 51 dirty directories, or with wasEveryThingDirty true, only the workspace
    // client path is queried and the per-path loops below are skipped.
    if (taskWillTakeTime(dirtyScope)) {
      if (wkInfo != null) {
        processChanges(wkInfo.getClientPath(), result);
      }
      return result;
    }

    // Directories and files are queried separately, so a file inside a dirty directory can be
    // returned by both queries and land in a bucket twice.
    for (FilePath dir : dirtyScope.getRecursivelyDirtyDirectories()) {
      processChanges(dir.getPath(), result);
    }
    for (FilePath file : dirtyScope.getDirtyFiles()) {
      processChanges(file.getPath(), result);
    }
    return result;
  }

  // True when any one of the three conditions holds; each size check is strict, so exactly 50
  // directories or 300 files still take the per-path route.
  private boolean taskWillTakeTime(@NotNull VcsDirtyScope dirtyScope) {
    return dirtyScope.wasEveryThingDirty()
           || dirtyScope.getRecursivelyDirtyDirectories().size() > MAX_DIRTY_DIRS_SIZE
           || dirtyScope.getDirtyFiles().size() > MAX_DIRTY_FILES_SIZE;
  }

  // Reports the buckets in a fixed order: added, deleted, changed, moved, ignored, private,
  // unknown. Cancellation is checked before each group, so a cancelled run keeps only the groups
  // already reported.
  private void processStatusIntoChangelist(@NotNull ChangelistBuilder builder,
                                           @NotNull ChangeListManager changeListManager,
                                           @NotNull ProjectStatus status,
                                           @NotNull ProgressIndicator progress) {
    // If the progress task has been cancelled the changelist may be left incomplete.
    if (progress.isCanceled()) {
      return;
    }
    addAddedFiles(builder, status);
    if (progress.isCanceled()) {
      return;
    }
    addDeletedFiles(builder, changeListManager, status);
    if (progress.isCanceled()) {
      return;
    }
    addChangedFiles(builder, changeListManager, status);
    if (progress.isCanceled()) {
      return;
    }
    addMovedFiles(builder, changeListManager, status);
    if (progress.isCanceled()) {
      return;
    }
    addIgnoredFiles(builder, status);
    if (progress.isCanceled()) {
      return;
    }
    addPrivateFiles(builder, status);
    if (progress.isCanceled()) {
      return;
    }
    addUnknownFiles(builder, changeListManager, status);
  }

  // Runs one GetChangesCommand for the path, with the argument chosen from the client version, and
  // buckets every result. A PlasticException is logged and swallowed, so that path simply
  // contributes no changes.
  private void processChanges(@NotNull String path, @NotNull ProjectStatus status) {

    try {
      List<ChangeInfo> changes = GetChangesCommand.getChanges(path,
                                                              getGetChangesCommandArgument(status.project),
                                                              getPlasticEphemeralShell());
      for (ChangeInfo file : changes) {
        processFile(file, status);
      }
    }
    catch (PlasticException e) {
      LOG.warn(String.format("Unable to get Unity Version Control changes in path %s: %s", path, e.getMessage()),
               e);
    }
  }

  // The first matching test wins, so each change goes into exactly one bucket or none. For
  // example, a change carrying both the ignored and changed types ends up only in Ignored. Changes
  // matching none of the tests are dropped.
  private void processFile(@NotNull ChangeInfo change, @NotNull ProjectStatus status) {
    if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.IGNORED)) {
      status.Ignored.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.PRIVATE)) {
      status.Private.add(change);
    }
    else if (ChangeCategory.isInAddedCategory(change.getTypes())) {
      status.Added.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.MOVED)) {
      // This cast assumes every change of this type is a MovedChangeInfo.
      status.Moved.add((MovedChangeInfo) change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 512)) {
      status.Moved.add((MovedChangeInfo) change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.CHANGED)) {
      status.Changed.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.CHECKED_OUT)) {
      status.CheckedOut.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 48)) {
      status.Copied.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.DELETED)) {
      status.Deleted.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), ChangeTypes.LOCALLY_DELETED)) {
      status.Deleted.add(change);
    }
    else if (ChangeTypes.containsAnyOfTypes(change.getTypes(), 8192)) {
      status.Unknown.add(change);
    }
  }

  // Uppercases only the first character, and only for paths of the form X:\. For example,
  // "c:\src\a.txt" becomes "C:\src\a.txt", while "/home/a.txt" and "c:/a.txt" are returned
  // unchanged.
  @NotNull
  private static String fixUpperCaseDriveLetter(@NotNull String path) {
    // Some paths can come with a lower case drive letter, so
    // we need to ensure that the drive letter is upper case.
    if (!isWindowsAbsolutePath(path)) {
      return path;
    }

    return path.substring(0, 1).toUpperCase() + path.substring(1);
  }

  // Requires at least three characters, with a colon at index 1 and a backslash at index 2; the
  // first character itself is not checked.
  private static boolean isWindowsAbsolutePath(@NotNull String path) {
    return (path.length() >= 3) && (path.charAt(1) == ':') && (path.charAt(2) == '\\');
  }

  private void addIgnoredFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status) {
    for (ChangeInfo change : status.Ignored) {
      String path = fixUpperCaseDriveLetter(change.getPath());
      builder.processIgnoredFile(VcsUtil.getFilePath(path));
      LOG.debug("Processing Ignored: " + path);
    }
  }

  // Private changes are passed to the builder as unversioned files.
  private void addPrivateFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status) {
    for (ChangeInfo change : status.Private) {
      String path = fixUpperCaseDriveLetter(change.getPath());
      builder.processUnversionedFile(VcsUtil.getFilePath(path));
      LOG.debug("Processing unversioned: " + path);
    }
  }

  // An added file has no before revision, only a revision read from the current path.
  private void addAddedFiles(@NotNull ChangelistBuilder builder, @NotNull ProjectStatus status) {
    for (ChangeInfo change : status.Added) {
      String path = fixUpperCaseDriveLetter(change.getPath());

      ContentRevision afterRevision = PlasticContentRevision.createRevision(
          path);

      builder.processChange(new Change(null, afterRevision, FileStatus.ADDED), PlasticVcs.getKey());
      LOG.debug("Processing added: " + path);
    }
  }

  // Builds only a before revision for each deleted file. The same path is passed as both the
  // source and the destination, together with any Change the manager already holds for it, which
  // may be null.
  private void addDeletedFiles(@NotNull ChangelistBuilder builder,
                               @NotNull ChangeListManager changeListManager,
                               @NotNull ProjectStatus status) {
    for (ChangeInfo change : status.Deleted) {
      String path = fixUpperCaseDriveLetter(change.getPath());
      Change currentChange = changeListManager.getChange(VcsUtil.getFilePath(path, false));

      ContentRevision beforeRevision =
          PlasticContentRevision.createParentRevision(status.project,
                                                      status.repSpec,
                                                      path,
                                                      path,
                                                      currentChange,
                                                      change.getRevId());

      builder.processChange(new Change(beforeRevision, null, FileStatus.DELETED), PlasticVcs.getKey());
      LOG.debug("Processing deleted: " + path);
    }
  }

  // Merges the checked-out, changed and copied buckets into one set, so entries that compare equal
  // are reported only once. Each is reported as MODIFIED, comparing the parent revision with the
  // file on disk.
  private void addChangedFiles(@NotNull ChangelistBuilder builder,
                               @NotNull ChangeListManager changeListManager,
                               @NotNull ProjectStatus status) {

    Set<ChangeInfo> modified = new HashSet<>(status.CheckedOut);
    modified.addAll(status.Changed);
    modified.addAll(status.Copied);

    // Files already reported as added are not reported again as modified.
    status.Added.forEach(modified::remove);

    for (ChangeInfo change : modified) {
      String path = fixUpperCaseDriveLetter(change.getPath());
      Change currentChange = changeListManager.getChange(VcsUtil.getFilePath(path, false));

      ContentRevision beforeRevision =
          PlasticContentRevision.createParentRevision(status.project,
                                                      status.repSpec,
                                                      path,
                                                      path,
                                                      currentChange,
                                                      change.getRevId());

      ContentRevision afterRevision = PlasticContentRevision.createRevision(path);
      builder.processChange(new Change(beforeRevision, afterRevision, FileStatus.MODIFIED), PlasticVcs.getKey());
      LOG.debug("Change: " + path);
    }
  }

  // Moves are reported as MODIFIED changes. The before revision is built from the source path
  // together with the Change already known there, and the after revision is read from the
  // destination path.
  private void addMovedFiles(@NotNull ChangelistBuilder builder,
                             @NotNull ChangeListManager changeListManager,
                             @NotNull ProjectStatus status) {
    for (MovedChangeInfo movedChange : status.Moved) {
      Pair<String, String> moved = Pair.create(fixUpperCaseDriveLetter(movedChange.getSrcPath()),
                                               fixUpperCaseDriveLetter(movedChange.getDstPath()));
      Change previousChange = changeListManager.getChange(VcsUtil.getFilePath(moved.getFirst(), false));
      ContentRevision beforeRevision = PlasticContentRevision.createParentRevision(status.project,
                                                                                   status.repSpec,
                                                                                   moved.getFirst(),
                                                                                   moved.getSecond(),
                                                                                   previousChange,
                                                                                   movedChange.getRevId());
      ContentRevision afterRevision = PlasticContentRevision.createRevision(moved.getSecond());
      builder.processChange(new Change(beforeRevision, afterRevision, FileStatus.MODIFIED), PlasticVcs.getKey());
      LOG.debug("Processing moved: " + moved.getFirst() + " -> " + moved.getSecond());
    }
  }

  // Unknown entries are resolved through the virtual file system, and paths it cannot find are
  // skipped. A file the manager treats as unversioned, or one with no existing Change, is reported
  // as unversioned. Otherwise the manager's current Change is reported again under this VCS key.
  private void addUnknownFiles(@NotNull ChangelistBuilder builder,
                               @NotNull ChangeListManager changeListMgr,
                               @NotNull ProjectStatus status) {
    for (ChangeInfo change : status.Unknown) {
      String path = fixUpperCaseDriveLetter(change.getPath());
      VirtualFile vf = VirtualFileManager.getInstance().findFileByUrl("file://" + path);
      if (vf == null) {
        // file not found, skip it
      }
      else {
        if (changeListMgr.isUnversioned(vf)) {
          builder.processUnversionedFile(VcsUtil.getFilePath(vf));
        }
        else {
          Change currentChange = changeListMgr.getChange(vf);
          if (currentChange == null) {
            builder.processUnversionedFile(VcsUtil.getFilePath(vf));
          }
          else {
            builder.processChange(currentChange, PlasticVcs.getKey());
          }
        }
      }
    }
  }

  // If the build throws, the error is logged and the field stays null. That null is returned to
  // the caller, and the build is attempted again on the next call.
  private PlasticEphemeralShell getPlasticEphemeralShell() {
    if (mPlasticEphemeralShell == null) {
      try {
        mPlasticEphemeralShell = PlasticEphemeralShell.build();
      }
      catch (PlasticException e) {
        LOG.error("Error launching Plastic Ephemeral Shell : ", e.getMessage());
      }
    }
    return mPlasticEphemeralShell;
  }

  // Returns 9215 when the client version is at least
  // REQUIRED_MIN_CM_VERSION_FOR_GET_CHANGES_WITH_REVID and 1023 otherwise. The version is checked
  // again on every processChanges call.
  private int getGetChangesCommandArgument(Project project) {
    if (PlasticManager
        .getInstance(project)
        .isClientVersionAtLeast(REQUIRED_MIN_CM_VERSION_FOR_GET_CHANGES_WITH_REVID)) {
      return 9215;
    }

    return 1023;
  }

  // Mutable per-scan result: one list per change category, plus the project and repository spec
  // that every revision built from the scan needs.
  @SuppressWarnings({"CanBeFinal", "MismatchedQueryAndUpdateOfCollection"})
  private static class ProjectStatus {
    Project project;
    String repSpec;
    List<ChangeInfo> Changed = new ArrayList<>();
    List<ChangeInfo> CheckedOut = new ArrayList<>();
    List<ChangeInfo> Ignored = new ArrayList<>();
    List<ChangeInfo> Added = new ArrayList<>();
    List<ChangeInfo> Private = new ArrayList<>();
    List<MovedChangeInfo> Moved = new ArrayList<>();
    List<ChangeInfo> Copied = new ArrayList<>();
    List<ChangeInfo> Deleted = new ArrayList<>();
    List<ChangeInfo> Unknown = new ArrayList<>();

    ProjectStatus(Project project, String repSpec) {
      this.project = project;
      this.repSpec = repSpec;
    }
  }

  // Adapts getProjectStatus to the Runnable that executeNonCancelableSection expects, holding the
  // result until getChanges reads it.
  private class ProjectStatusRunnable implements Runnable {
    private final VcsDirtyScope mDirtyScope;
    private ProjectStatus mStatus;

    ProjectStatusRunnable(@NotNull VcsDirtyScope dirtyScope) {
      mDirtyScope = dirtyScope;
    }

    @Override
    public void run() {
      mStatus = getProjectStatus(mDirtyScope);
    }

    /**
     * Null until run has completed.
     */
    @Nullable
    ProjectStatus getStatus() {
      return mStatus;
    }
  }
}
