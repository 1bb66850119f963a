package com.zenbevio.versioncontrol.application.changes;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.vcsUtil.VcsUtil;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.operations.GetRevisionContentOperation;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of the ContentRevision interface
 * that retrieves content from a Plastic repository or the local file.
 */
public class PlasticContentRevision implements ContentRevision {
  @NotNull
  private final Project mProject;

  /**
   * Gets the file path of this revision.
   *
   * @return Returns the path.
   */
  @Override
  @NotNull
  public FilePath getFile() {
    return mFilePath;
  }

  @Nullable
  private String mContent;

  @NotNull
  protected final FilePath mFilePath;

  @Nullable
  protected FilePath mCurrentPath;

  @Nullable
  protected PlasticVcsRevisionNumber mRevisionNumber;

  /**
   * Constructs a instance of this class.
   *
   * @param project   The current project.
   * @param filePath  The file path of this revision.
   * @param revNumber A unique identifier of the revision.
   */
  public PlasticContentRevision(@NotNull final Project project,
                                @NotNull final FilePath filePath,
                                @Nullable final PlasticVcsRevisionNumber revNumber) {
    // The current path stays null, so revision and local lookups use mFilePath.
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mCurrentPath = null;
    mRevisionNumber = revNumber;
  }

  /**
   * Constructs a instance of this class.
   *
   * @param project         The current project.
   * @param filePath        The file path of this revision.
   * @param currentFilePath Optional. The path to query the file revision for.
   * @param revNumber       A unique identifier of the revision.
   */
  PlasticContentRevision(@NotNull final Project project,
                         @NotNull final FilePath filePath,
                         @Nullable final FilePath currentFilePath,
                         @Nullable final PlasticVcsRevisionNumber revNumber) {
    mContent = null;
    mProject = project;
    mFilePath = filePath;
    mCurrentPath = currentFilePath;
    mRevisionNumber = revNumber;
  }

  /**
   * Retrieves the content of this revision.
   *
   * @return Returns the content.
   */
  @Override
  @Nullable
  public String getContent() throws VcsException {
    if (mContent != null) {
      return mContent;
    }

    if (mFilePath.isDirectory()) {
      return null;
    }

    // While the VCS is disabled, no content is returned, not even the local file.
    if (!PlasticVcs.getInstance(mProject).isEnabled()) {
      return null;
    }

    // The number is resolved on first use and stored, so later calls reuse it.
    PlasticVcsRevisionNumber revision = createRevisionNumberIfNeeded();

    // A checked-out revision has no repository content to show, so the working copy is read. The
    // same happens when no revision info is found for the path.
    if ((revision != null) && !revision.isCheckedOut()) {
      GetRevisionContentOperation getRev = new GetRevisionContentOperation(
          mFilePath.getPath(), "revid:" + revision.getRevId() + "@" + revision.getRepositorySpec());

      getRev.execute();

      return getRev.getContentText();
    }

    return getLocalContent();
  }

  @Override
  @NotNull
  public VcsRevisionNumber getRevisionNumber() {
    // NULL is returned while the number is unresolved. Calling getContent may resolve it, so this
    // result can change afterwards.
    return (mRevisionNumber == null) ? VcsRevisionNumber.NULL : mRevisionNumber;
  }

  /**
   * Retrieves a content revision
   * which represents the current file.
   *
   * @param path The path to the file.
   * @return Returns the content revision.
   */
  @NotNull
  public static ContentRevision createRevision(@NotNull final String path) {
    return CurrentContentRevision.create(
        VcsUtil.getFilePath(path, false));
  }

  /**
   * Retrieves a content revision
   * which represents the repository version of the file.
   *
   * @param project         The current project.
   * @param repSpec         The repository spec.
   * @param path            The file path.
   * @param currentFilePath The file path to query information from.
   *                        This can be different when the file has been moved.
   * @param change          The change object.
   * @param revId           The revision id.
   */
  @NotNull
  public static ContentRevision createParentRevision(@NotNull final Project project,
                                                     @NotNull final String repSpec,
                                                     @NotNull final String path,
                                                     @NotNull final String currentFilePath,
                                                     @Nullable final Change change,
                                                     @Nullable final Long revId) {
    // The before-revision of the change is reused and its current path changed in place, so every
    // holder of that object sees the new path. In this branch repSpec and revId are ignored.
    if (change != null) {
      ContentRevision contentRevision = change.getBeforeRevision();

      if (contentRevision instanceof PlasticContentRevision revision) {
        revision.mCurrentPath = VcsUtil.getFilePath(currentFilePath, false);
        return revision;
      }
    }

    final FilePath file = VcsUtil.getFilePath(path, false);
    final FilePath currentFile = VcsUtil.getFilePath(currentFilePath, false);

    // Revision info is looked up by path, not by currentFilePath.
    InternalRevisionInfo revInfo = PlasticFile.getRevisionInfo(path);

    // Without revId no number is built, even if revision info exists; content then resolves it
    // lazily from the current path. Info found for the path takes precedence over revId and
    // repSpec.
    PlasticVcsRevisionNumber revNumber = (revId == null)
        ? null
        : buildRevisionNumber(
            path,
            (revInfo != null)
                ? revInfo
                : new InternalRevisionInfo(revId, repSpec, path));

    return file.getFileType().isBinary()
        ? new PlasticBinaryContentRevision(project, file, currentFile, revNumber)
        : new PlasticContentRevision(project, file, currentFile, revNumber);
  }

  @Nullable
  private PlasticVcsRevisionNumber createRevisionNumberIfNeeded() {
    if (mRevisionNumber == null) {
      // For a moved file the current path is the one known to the workspace, so it is queried
      // instead of the original path.
      String filePath = (mCurrentPath != null) ? mCurrentPath.getPath() : mFilePath.getPath();
      mRevisionNumber = buildRevisionNumber(filePath, PlasticFile.getRevisionInfo(filePath));
    }

    return mRevisionNumber;
  }

  @Nullable
  private static PlasticVcsRevisionNumber buildRevisionNumber(String filePath, InternalRevisionInfo revInfo) {
    if (revInfo == null) {
      return null;
    }

    return new PlasticVcsRevisionNumber(revInfo, filePath);
  }

  /**
   * Retrieves content from the local file version.
   *
   * @return Returns the file content.
   */
  @Nullable
  private String getLocalContent() throws VcsException {
    // The current path is preferred, so a moved file is read at its present location.
    FilePath filePath = (mCurrentPath != null)
        ? mCurrentPath
        : mFilePath;

    return CurrentContentRevision.create(filePath).getContent();
  }
}
