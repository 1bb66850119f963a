/*
 * Narrows the history provider's revision list by dropping the file's current revision, so only
 * other revisions are listed. When the current revision can't be determined, the list passes
 * through unchanged.
 */
package com.zenbevio.versioncontrol.intellij.application.history;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.ArrayList;
import java.util.List;

public class PlasticHistoryForSelectionProvider extends PlasticHistoryProvider
{
	public PlasticHistoryForSelectionProvider(Project project)
	{
		super(project);
	}

	@Override
	protected List<VcsFileRevision> getRevisions(FilePath filePath) throws VcsException
	{
		List<VcsFileRevision> revisions = super.getRevisions(filePath);
		return removeCurrentRevisionFromList(revisions, filePath);
	}

	private List<VcsFileRevision> removeCurrentRevisionFromList(List<VcsFileRevision> revisions, FilePath filePath)
	{
		List<VcsFileRevision> result = new ArrayList<>();
		VcsRevisionNumber currentRevision = getCurrentRevision(filePath.getPath());

		// getCurrentRevision returns null when any lookup fails, and returning the unfiltered list
		// keeps the history usable in that case.
		if (currentRevision == null)
			return revisions;

		for (VcsFileRevision revision : revisions)
		{
			// Every revision equal to the current one is removed, not just the first match.
			if (!revision.getRevisionNumber().equals(currentRevision))
				result.add(revision);
		}

		return result;
	}
}
