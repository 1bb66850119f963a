package com.zenbevio.versioncontrol.intellij.operations;

import com.codicesoftware.plastic.core.PlasticCommand;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.CurrentContentRevision;
import com.zenbevio.versioncontrol.application.PlasticOfflineChange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Comments and the forced flag are kept readable so a merging move can rebuild this checkin with
 * the same settings.
 */
public class CheckinOperation extends VcsOperation {

    private String mComments;
    private boolean mbForced;

    /**
     * Creates a new checkin operation that doesn't have any targets set, yet.
     */
    public CheckinOperation() {
        super("checkin.operation.title", "checkin.operation.message");
    }

    /**
     * Creates a new checkin operation and sets the supplied array of files as targets.
     * @param resources Files to checkin.
     * @param bForced if true, a "--nchk" option is set, making the operation "forced".
     * @param comments Comments for this checkin.
     */
    public CheckinOperation(File[] resources, String comments, boolean bForced) {
        this();
        // The checkin operation will surely work offline
        setAffectedFiles(resources);
        setValidOffline(true);
        mComments = comments;
        mbForced = bForced;
    }

    /**
     * Creates the PlasticCommand that acutally runs for this operation.
     * @return The PlasticCommand that is to run for this operation
     */
    @Override
    protected PlasticCommand createCommand() {
        // "--nchk" is passed only when forced; otherwise the command gets no extra parameters.
        String[] parameters = mbForced ? new String[]{"--nchk"} : null;
        PlasticCommand cmd = new PlasticCommand(PlasticCommand.CHECKIN, getAffectedFiles(), parameters);
        // mComments stays null when the no-argument constructor was used.
        cmd.setComments(mComments);
        // NOTE: A workspace can only be modified by one thread at any time.
        cmd.setBlockExecution(true);
        // it's cumbersome to have to deselect a lot of files just because one already has been checked in,
        // so don't cancel on error here.
        cmd.setCancelOnError(false);
        return cmd;
    }

    /**
     * Gets the changes that should appear in the local changes view.
     * We need to do this in order to update the status of the items after running a command
     * @param project
     * @return A list of PlasticOfflineChange objects representing the changes for an operation.
     */
    @Override
    public List<PlasticOfflineChange> getChanges(Project project) {
        List<PlasticOfflineChange> changes = new ArrayList<>();
        // Before and after are both the current content, so each item is listed as NOT_CHANGED and
        // loses its modified state. Items with no VirtualFile are left out.
        for (File f: getAffectedFiles()) {
            FilePath filePath = getFilePath(f);
            ContentRevision beforeRevision = CurrentContentRevision.create(filePath);
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            if (filePath.getVirtualFile() != null)
                changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED)));
        }
        return changes;
    }

    public String getComments() {
        return mComments;
    }

    public boolean isForced() {
        return mbForced;
    }
}
