/*
 * Content revision that loads a file's text lazily. getContent returns an earlier server result if
 * one is cached. Otherwise it rejects directories and a disabled VCS. It then resolves the
 * revision number from the current path, or else the file path, and reads local content when no
 * revision is found or the file is checked out. Only a server fetch stores its result in mContent.
 * createParentRevision either reuses the before-revision of an existing change, changing its
 * current path, or builds a new text or binary revision. Subclasses read the protected path and
 * revision fields.
 */
package com.zenbevio.versioncontrol.intellij.application.changes;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.intellij.operations.GetRevisionContentOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticContentRevision implements ContentRevision {
  @NotNull
  private final Project mProject;
  @Nullable
  private String mContent;
  @NotNull
  protected final FilePath mFilePath;
  /**
   * Not final, because createParentRevision replaces it on a reused revision. When set, both
   * revision lookup and local reads use it instead of mFilePath.
   */
  @Nullable
  protected FilePath mCurrentPath;
  /**
   * Stays null until createRevisionNumberIfNeeded succeeds. A failed lookup leaves it null, so the
   * lookup repeats on the next call.
   */
  @Nullable
  protected PlasticVcsRevisionNumber mRevisionNumber;

  /**
   * With no current path, lookups and local reads fall back to mFilePath.
   */
  public PlasticContentRevision(@NotNull Project project,
                                @NotNull FilePath filePath,
                                @Nullable PlasticVcsRevisionNumber revisionNumber) {
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mCurrentPath = null;
    mRevisionNumber = revisionNumber;
  }

  PlasticContentRevision(@NotNull Project project,
                         @NotNull FilePath filePath,
                         @Nullable FilePath currentPath,
                         @Nullable PlasticVcsRevisionNumber revisionNumber) {
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mCurrentPath = currentPath;
    mRevisionNumber = revisionNumber;
  }

  /**
   * Gets the content of this revision.
   * @return the revision content, or the local content if the file is checked out or has no revision.
   * @throws VcsException if there is a problem with loading file content from VCS.
   */
  @Nullable
  public String getContent() throws VcsException {
    if (mContent != null) {
      return mContent;
    }

    // The directory and disabled-VCS checks return null without caching anything, so they run
    // again on each call.
    if (mFilePath.isDirectory()) {
      return null;
    }

    if (!PlasticVcs.getInstance(mProject).isEnabled()) {
      return null;
    }

    PlasticVcsRevisionNumber revision = createRevisionNumberIfNeeded();
    // Local content is used both when the file has no known revision and when it is checked out.
    if (revision == null || revision.isCheckedOut()) {
      return getLocalContent();
    }

    final GetRevisionContentOperation getRev = new GetRevisionContentOperation(
        mFilePath.getPath(),
        "revid:" + revision.getRevId() + "@" + revision.getRepositorySpec()
    );
    getRev.execute();
    byte[] fileContent = getRev.getContentData();

    mContent = ActionUtils.bytesToString(fileContent);
    return mContent;
  }

  @NotNull
  public FilePath getFile() {
    return mFilePath;
  }

  @NotNull
  public VcsRevisionNumber getRevisionNumber() {
    // This does not trigger resolution, so before getContent runs it can return NULL even when a
    // lookup would succeed.
    return mRevisionNumber != null ? mRevisionNumber : VcsRevisionNumber.NULL;
  }

  @NotNull
  public static ContentRevision createRevision(@NotNull String path) {
    return CurrentContentRevision.create(VcsUtil.getFilePath(path, false));
  }

  @NotNull
  public static ContentRevision createParentRevision(@NotNull Project project,
                                                     @NotNull String repSpec,
                                                     @NotNull String path,
                                                     @NotNull String currentPath,
                                                     @Nullable Change change,
                                                     @Nullable Long revId) {
    // A before-revision that is already this type is reused instead of a new one being built.
    PlasticContentRevision revision = ((change != null) && (change.getBeforeRevision() instanceof PlasticContentRevision))
                                  ? (PlasticContentRevision)change.getBeforeRevision()
                                  : null;
    if (revision != null) {
      // This mutates the shared object, so every holder of that change sees the new current path.
      revision.mCurrentPath = VcsUtil.getFilePath(currentPath, false);
      return revision;
    }

    FilePath file = VcsUtil.getFilePath(path, false);
    FilePath currentFile = VcsUtil.getFilePath(currentPath, false);
    InternalRevisionInfo revInfo = PlasticFile.getRevisionInfo(path);
    // Info found by path is preferred over one built from revId and repSpec. A null revId gives a
    // null number even when info exists, which leaves resolution to getContent through the current
    // path.
    PlasticVcsRevisionNumber revNumber = revId == null
                                         ? null
                                         : buildRevisionNumber(path, revInfo != null ? revInfo
                                                                  : new InternalRevisionInfo(revId, repSpec, path));
    return !file.getFileType().isBinary() ? new PlasticContentRevision(project, file, currentFile, revNumber)
                                              : new PlasticBinaryContentRevision(project, file, currentFile, revNumber);
  }

  @Nullable
  private PlasticVcsRevisionNumber createRevisionNumberIfNeeded() {
    if (mRevisionNumber == null) {
      // The current path takes precedence; for a moved file its revision info is looked up at the
      // new location.
      String filePath = mCurrentPath != null ?  mCurrentPath.getPath() : mFilePath.getPath();
      mRevisionNumber = buildRevisionNumber(filePath, PlasticFile.getRevisionInfo(filePath));
    }
    return mRevisionNumber;
  }

  @Nullable
  private static PlasticVcsRevisionNumber buildRevisionNumber(String path, InternalRevisionInfo rev) {
    if (rev == null) {
      return null;
    }

    return new PlasticVcsRevisionNumber(rev, path);
  }

  @Nullable private String getLocalContent() throws VcsException {
    // Local content follows the same preference: the current path if set, otherwise the original
    // file path.
    FilePath filePath = Objects.requireNonNullElse(mCurrentPath, mFilePath);
    return CurrentContentRevision.create(filePath).getContent();
  }
}
