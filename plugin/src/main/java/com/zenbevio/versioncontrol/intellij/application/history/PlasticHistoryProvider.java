/*
 * Supplies file history to the IDE by querying the Plastic server for a file's revisions and
 * wrapping each one as a PlasticFileRevision. Both entry points, createSessionFor and
 * reportAppendableHistory, go through getRevisions. getRevisions rejects uncontrolled files,
 * fetches the history through calculateFileRevisions and reverses its order. Sessions are
 * anonymous VcsAbstractHistorySession objects built by createSession, which work out the current
 * revision from the path through getCurrentRevision. Connection failures are reported to
 * PlasticVcs and turned into a cancellation, and other Plastic errors become a VcsException.
 */
package com.zenbevio.versioncontrol.intellij.application.history;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.codicesoftware.plastic.core.PlasticConnectionException;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.DiffFromHistoryHandler;
import com.intellij.openapi.vcs.history.HistoryAsTreeProvider;
import com.intellij.openapi.vcs.history.VcsAbstractHistorySession;
import com.intellij.openapi.vcs.history.VcsAppendableHistorySessionPartner;
import com.intellij.openapi.vcs.history.VcsDependentHistoryComponents;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.ColumnInfo;
import com.zenbevio.versioncontrol.application.PlasticFileRevision;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.plastic.CancelOperationException;
import com.zenbevio.versioncontrol.intellij.plastic.PlasticFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticHistoryProvider implements VcsHistoryProvider
{
	private final Project mProject;

	public PlasticHistoryProvider(Project project)
	{
		this.mProject = project;
	}

	public AnAction[] getAdditionalActions(Runnable runnable)
	{
		return new AnAction[0];
	}

	public boolean isDateOmittable()
	{
		return false;
	}

	public String getHelpId()
	{
		return null;
	}

	public DiffFromHistoryHandler getHistoryDiffHandler()
	{
		return null;
	}

	public VcsDependentHistoryComponents getUICustomization(VcsHistorySession vcsHistorySession,
			JComponent jComponent)
	{
		// No extra columns are added to the history view.
		return VcsDependentHistoryComponents.createOnlyColumns(ColumnInfo.EMPTY_ARRAY);
	}

	public void reportAppendableHistory(final FilePath filePath,
			VcsAppendableHistorySessionPartner sessionPartner)
	{
		// An empty session is reported first so the history view can open before any revisions
		// arrive; revisions are then appended one at a time.
		VcsAbstractHistorySession emptySession = createSession(filePath,
				Collections.emptyList(),
				null);
		sessionPartner.reportCreatedEmptySession(emptySession);
		// The query runs on the caller's thread, which the IDE keeps off the UI thread. Query
		// errors are shown to the user on the UI thread rather than rethrown.
		try
		{
			for (VcsFileRevision revision : getRevisions(filePath))
				sessionPartner.acceptRevision(revision);
		}
		catch (VcsException e)
		{
			// invokeAndWait blocks the calling thread until the error display call has run on the
			// UI thread.
			ApplicationManager.getApplication().invokeAndWait(() ->
				AbstractVcsHelper
						.getInstance(mProject)
						.showErrors(Collections.singletonList(e),
								Localization.bind("dialog.title.plastic")));
		}
	}

	protected List<VcsFileRevision> getRevisions(FilePath filePath) throws VcsException
	{
		String path = filePath.getPath();

		// No history to show if the element is not controlled
		if (!PlasticFile.create(filePath).getFstat(mProject).isControlled())
			throw new VcsException(Localization.bind("history.nohistorytoshow", path));

		RevisionInfo[] revisionsInfo = calculateFileRevisions(filePath.getPath());
		// Filled by inserting each revision at index 0, so server results r1, r2, r3 end up as r3,
		// r2, r1.
		List<VcsFileRevision> revisions = new ArrayList<>();
		VirtualFile file = filePath.getVirtualFile();

		// Reverses the order of the queried revisions
		for (RevisionInfo revInfo : revisionsInfo)
			revisions.add(0, new PlasticFileRevision(revInfo,
					file));

		return revisions;
	}

	public boolean canShowHistoryFor(@NotNull VirtualFile virtualFile)
	{
		try
		{
			// A VcsException while resolving the file or its status counts as not controlled, so
			// history is simply not offered for it.
			PlasticFile pFile = PlasticFile.create(virtualFile);
			return pFile.isControlled(mProject);
		}
		catch (VcsException e)
		{
			return false;
		}
	}

	private RevisionInfo[] calculateFileRevisions(String filePath) throws VcsException
	{
		try
		{
			return QueryCommands.GetHistory(filePath);
		}
		catch (PlasticConnectionException ex)
		{
			// The project's PlasticVcs is told about the connection error before the operation is
			// cancelled, and the thrown exception keeps the original message.
			PlasticVcs
					.getInstance(mProject)
					.onConnectionError(ex);
			throw new CancelOperationException(ex.getMessage());
		}
		catch (PlasticException ex)
		{
			// Other Plastic failures become a plain VcsException with the same message.
			throw new VcsException(ex.getMessage());
		}
	}

	public VcsHistorySession createSessionFor(FilePath filePath) throws VcsException
	{
		List<VcsFileRevision> revisions = getRevisions(filePath);
		return createSession(filePath, revisions, null);
	}

	private VcsAbstractHistorySession createSession(FilePath filePath,
			List<VcsFileRevision> revisions,
			@Nullable VcsRevisionNumber number)
	{
		// number is the starting current revision, and it is null for sessions made here from
		// scratch. calcCurrentRevisionNumber derives the current revision from the captured path.
		return new VcsAbstractHistorySession(revisions, number)
		{
			@Nullable
			@Override
			public VcsRevisionNumber calcCurrentRevisionNumber()
			{
				return getCurrentRevision(filePath.getPath());
			}

			@Override
			public VcsHistorySession copy()
			{
				// A copy passes along the same revision list and this session's current revision
				// number.
				return createSession(filePath, getRevisionList(), getCurrentRevisionNumber());
			}

			@Override
			public HistoryAsTreeProvider getHistoryAsTreeProvider()
			{
				return null;
			}
		};
	}

	/*
	 *  Returns the current revision number of the given path, or null
	 *  when its revision info can't be obtained
	 */
	public VcsRevisionNumber getCurrentRevision(String path)
	{
		try
		{
			// A null revision info means there is no current revision. Any exception during the
			// lookup also yields null, so callers must handle null.
			InternalRevisionInfo iRevInfo = PlasticFile.getRevisionInfo(path);
			if (iRevInfo == null) return null;
			InternalRevisionInfo revInfo = PlasticFile.getRevisionInfo(path);
			return new PlasticVcsRevisionNumber(revInfo, path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean supportsHistoryForDirectories()
	{
		// History is offered for files only, never for directories.
		return false;
	}
}
