/*
 * Wraps a file or folder and routes status, control and revision queries for it to the IDE or to
 * PlasticShell commands. The item is known by its IDE VirtualFile or, when it has none, by its
 * parent VirtualFile plus a name. A wrapper built from an existing VirtualFile is stored in that
 * file's user data under KEY, so later create calls return the same object. invalidateFstat and
 * the VirtualFile form of setDirty clear those entries recursively. getFstat delegates to FStat,
 * and revision lookups move to a parent revision when the path has none of its own, stepping over
 * one shelve revision.
 */
package com.zenbevio.versioncontrol.intellij.plastic;

import com.codicesoftware.plastic.commands.GetInternalRevisionInfoCommand;
import com.codicesoftware.plastic.commands.GetParentInternalRevisionInfoCommand;
import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.commontypes.change.MovedChangeInfo;
import com.codicesoftware.plastic.core.PlasticCommand;
import com.codicesoftware.plastic.core.PlasticShell;
import com.codicesoftware.plastic.core.parsers.ChangesParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class that represents resources that we can version.
 * The Usual one is a file or a folder
 */
public class PlasticFile {

	@NonNls private static final String VF_CACHE = "PLASTIC_VF_CACHE";

	/**
	 * User-data key under which each VirtualFile holds its PlasticFile; invalidateFStatImpl
	 * removes these entries.
	 */
	public static final Key<PlasticFile> KEY = new Key<PlasticFile>(VF_CACHE);

	/**
	 * Null when the path had no VirtualFile at creation; mParentVirtualFile and mName then
	 * identify the item.
	 */
	private VirtualFile mVirtualFile = null;
	private VirtualFile mParentVirtualFile = null;

	/**
	 * Set only when no VirtualFile was found; wrappers built from a VirtualFile leave it null.
	 */
	private String mName;

	/**
	 * Returns the shared wrapper when the path has a VirtualFile; otherwise builds a new wrapper
	 * from the parent and name, which is not stored anywhere.
	 */
	public static PlasticFile create(FilePath filePath) {
		VirtualFile virtualFile = filePath.getVirtualFile();
		if (virtualFile != null) {
			return create(virtualFile);
		}

		PlasticFile result = new PlasticFile();
		result.mParentVirtualFile = filePath.getVirtualFileParent();
		result.mName = filePath.getName();
		return result;
	}

	/**
	 * Same as the FilePath form, but resolves the VirtualFile through LocalFileSystem in a read
	 * action; the parent lookup can also come back null.
	 */
	public static PlasticFile create(@NotNull File file) {
		VirtualFile virtualFile = findVirtualFile(file);
		if (virtualFile != null) {
			return create(virtualFile);
		}

		PlasticFile result = new PlasticFile();
		result.mParentVirtualFile = findVirtualFile(file.getParentFile());
		result.mName = file.getName();
		return result;
	}

	/**
	 * Resets mParentVirtualFile on each call, so a shared wrapper always holds the file's current
	 * parent.
	 */
	public static PlasticFile create(@NotNull VirtualFile vFile) {
		PlasticFile plasticFile = getPlasticFileFromUserData(vFile);
		plasticFile.mParentVirtualFile = vFile.getParent();
		return plasticFile;
	}

	/**
	 * Clears the stored wrappers under vFile first, then marks it dirty in a read action, folders
	 * recursively and files singly, so the change list refresh recomputes their status.
	 */
	public static void setDirty(final Project project, final VirtualFile vFile) {
		if (vFile == null) {
			return;
		}

		invalidateFStatImpl(vFile);

		ApplicationManager.getApplication().runReadAction(() -> {
			if (vFile.isDirectory()) {
				VcsDirtyScopeManager.getInstance(project).dirDirtyRecursively(vFile);
			} else {
				VcsDirtyScopeManager.getInstance(project).fileDirty(vFile);
			}
		});
	}

	/**
	 * Unlike the VirtualFile form, this leaves the wrappers stored in user data untouched.
	 */
	public static void setDirty(final Project project, final FilePath filePath) {
		if (filePath == null) {
			return;
		}

		ApplicationManager.getApplication().runReadAction(() -> {
			if (filePath.isDirectory()) {
				VcsDirtyScopeManager.getInstance(project).dirDirtyRecursively(filePath);
			} else {
				VcsDirtyScopeManager.getInstance(project).fileDirty(filePath);
			}
		});
	}

	/**
	 * Drops the stored wrappers under every root that the project maps to PlasticVcs.
	 */
	public static void invalidateFstat(final Project project) {
		ApplicationManager.getApplication().runReadAction(() -> {
			PlasticVcs plasticVcs = PlasticVcs.getInstance(project);
			VirtualFile[] contentRoots = ProjectLevelVcsManager.getInstance(project).getRootsUnderVcs(plasticVcs);
			for (VirtualFile contentRoot : contentRoots) {
				invalidateFstat(contentRoot);
			}
		});
	}

	public static void invalidateFstat(final VirtualFile file) {
		ApplicationManager.getApplication().runReadAction(new Runnable() {

			public void run() {
				invalidateFStatImpl(file);
			}
		});
	}

	public boolean isDirectory() {
		if (mVirtualFile != null) {
			return mVirtualFile.isDirectory();
		}
		return new File(getLocalPath()).isDirectory();
	}

	public VirtualFile getVirtualFile() {
		return mVirtualFile;
	}

	/**
	 * Requires mVirtualFile and throws without it. A file that has a parent returns its own path.
	 * A root VirtualFile is rebuilt from mParentVirtualFile, the platform separator and mName, and
	 * throws if that parent is missing.
	 */
	public String getLocalPath() {
		if (mVirtualFile == null) {
			throw new RuntimeException(Localization.bind("exception.text.not.implemented"));
		}

		if (mVirtualFile.getParent() != null) {
			return mVirtualFile.getPath();
		}

		if (mParentVirtualFile == null) {
			throw new RuntimeException(Localization.bind("exception.text.cannot.figure.out.local.path"));
		}

		return mParentVirtualFile.getPath() + System.getProperty("file.separator") + mName;
	}

	/**
	 * When revId is -1, the result is replaced by the parent revision looked up from parentRevId
	 * and the repository spec. Any exception in either lookup yields null.
	 */
	public static InternalRevisionInfo getRevisionInfo(String path){
		try {
			GetInternalRevisionInfoCommand revInfoCommand = new GetInternalRevisionInfoCommand(path);
			revInfoCommand.execute();

			InternalRevisionInfo result = revInfoCommand.getInternalRevInfo();

			if (result.getRevId() != -1){
				return result;
			}

			return calculateParentRevision(result.getItemPath(), result.getParentRevId(), result.getRepositorySpec());

		} catch (Exception ex){
			return null;
		}
	}

	/**
	 * Files the IDE ignores short-circuit to IGNORED without calling FStat. Any exception is
	 * rewrapped as a VcsException naming the path, or mName when there is no VirtualFile.
	 */
	public FStat getFstat(Project project) throws VcsException {
		try {
			ChangeListManager changeListManager = ChangeListManager.getInstance(project);
			if (mVirtualFile != null && changeListManager.isIgnoredFile(mVirtualFile)) {
				return FStat.createIgnoredFStat();
			}

			return FStat.calculateFStat(this, project);
		} catch (Exception ex) {
			throw new VcsException(Localization.bind("error.get.status", mVirtualFile != null ? mVirtualFile.getPath() : mName, ex.getMessage()));
		}
	}

	/**
	 * Runs a CONTROLLED command for this single path; a parser return value above 0 means
	 * controlled, and 0 or less means not.
	 */
	public boolean isControlled(Project project) throws VcsException {
		try {
			ChangeListManager changeListManager = ChangeListManager.getInstance(project);
			if (mVirtualFile != null && changeListManager.isIgnoredFile(mVirtualFile)) {
				return false;
			}

			File[] files = new File[1];
			String localPath = getLocalPath();
			if (localPath == null) {
				return false;
			}
			files[0] = new File(localPath);
			PlasticCommand cmd = new PlasticCommand(PlasticCommand.CONTROLLED,
					files[0].getPath(), files, null);
			PlasticShell.execute(cmd);
			return cmd.getParser().getReturnValue() > 0;
		} catch (Exception ex) {
			throw new VcsException(Localization.bind("error.get.status", mVirtualFile != null ? mVirtualFile.getPath() : mName, ex.getMessage()));
		}
	}

	/**
	 * Runs one MOVED_CHANGES query over the whole project base path. It returns empty when the
	 * parser is not a ChangesParser or reports no changes.
	 */
	public Optional<MovedChangeInfo> getMovedChangeInfo(Project project) throws VcsException {
		try {
			PlasticCommand cmd = new PlasticCommand(PlasticCommand.MOVED_CHANGES, project.getBasePath(), new String[]{"--moved", "--localmoved", "-p=20"}); // Moved and locally moved changes
			PlasticShell.execute(cmd);
			if (!(cmd.getParser() instanceof ChangesParser)){
				return Optional.empty();
			}

			List<MovedChangeInfo> changes = ((ChangesParser) cmd.getParser()).getChanges();
			if (changes == null || changes.isEmpty())
			{
				return Optional.empty();
			}

			// Source, destination and this file's path are each normalized and made absolute, and
			// a match on either end returns the first such change, so the file is found at its old
			// or its new location.
			return changes.stream().filter(c -> {
				Path src = Paths.get(c.getSrcPath()).normalize().toAbsolutePath();
				Path dst = Paths.get(c.getDstPath()).normalize().toAbsolutePath();
				Path filePath = Paths.get(mVirtualFile.getPath()).normalize().toAbsolutePath();

				return src.equals(filePath) || dst.equals(filePath);
			}).findFirst();
		} catch (Exception ex) {
			throw new VcsException(Localization.bind("error.get.status", mVirtualFile != null ? mVirtualFile.getPath() : mName, ex.getMessage()));
		}
	}

	/**
	 * Controlled files can be annotated except ADDED ones; a status error counts as not
	 * annotatable.
	 */
	public boolean canBeAnnotated(Project project) {
		try {
			FStat status = getFstat(project);
			if (!status.isControlled()) {
				return false;
			}

			return status.getStatus() != FStat.STATUS_ADDED;
		} catch (VcsException e) {
			return false;
		}
	}

	/**
	 * Steps past at most one shelve revision: if the first parent's spec starts with sh: in any
	 * case, the lookup repeats with that parent's parentRevId.
	 */
	private static InternalRevisionInfo calculateParentRevision(String path, long parentId, String repSpec){
		InternalRevisionInfo parentRevision = getParentRevisionInfo(path, parentId, repSpec);
		if (!isShelveRevision(parentRevision)){
			return parentRevision;
		}

		return getParentRevisionInfo(path, parentRevision.getParentRevId(), repSpec);
	}

	/**
	 * Returns null instead of throwing when the command fails.
	 */
	@Nullable
	private static InternalRevisionInfo getParentRevisionInfo(String path, long parentId, String repSpec) {
		try {
			GetParentInternalRevisionInfoCommand parentRevCommand = new GetParentInternalRevisionInfoCommand(path, parentId, repSpec);
			parentRevCommand.execute();
			return parentRevCommand.getInternalRevInfo();
		} catch (Exception ex){
			return null;
		}
	}

	/**
	 * Creates and stores a wrapper on first use, so all create calls for the same VirtualFile
	 * share one object until its user data is cleared.
	 */
	private static PlasticFile getPlasticFileFromUserData(VirtualFile vFile) {
		PlasticFile userData = vFile.getUserData(KEY);
		if (userData != null) {
			return userData;
		}

		PlasticFile plasticFile = new PlasticFile();
		plasticFile.mVirtualFile = vFile;

		plasticFile.mVirtualFile.putUserData(KEY, plasticFile);

		return plasticFile;
	}

	/**
	 * The VFS lookup runs inside a read action and returns null when LocalFileSystem does not know
	 * the file.
	 */
	private static VirtualFile findVirtualFile(final @NotNull File file) {
		return ApplicationManager.getApplication().runReadAction(new Computable<VirtualFile>() {
			@Nullable
			public VirtualFile compute() {
				return LocalFileSystem.getInstance().findFileByIoFile(file);
			}
		});
	}

	/**
	 * Visits vFile itself and all its descendants, setting KEY to null so the next create builds a
	 * new wrapper.
	 */
	private static void invalidateFStatImpl(VirtualFile vFile) {
		VfsUtilCore.visitChildrenRecursively(vFile, new VirtualFileVisitor() {

			@Override
			public boolean visitFile(@NotNull VirtualFile file) {
				file.putUserData(PlasticFile.KEY, null);
				return super.visitFile(file);
			}
		});
	}

	private static boolean isShelveRevision(InternalRevisionInfo revision){
		return revision.getRevisionSpec().toLowerCase().startsWith("sh:");
	}
}
