/*
 * Represents a checkin of a set of paths with a comment and an optional forced flag. createCommand
 * builds a blocking CHECKIN command that keeps going past errors, and getChanges lists the paths
 * as unchanged entries while offline. MoveRenameOperation reads the comment and forced flag
 * through the getters to rebuild a checkin whose folders follow a move.
 */
package com.zenbevio.versioncontrol.operations;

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

public class CheckinOperation extends VcsOperation
{
    private String mComments;
    private boolean mbForced;

    public CheckinOperation()
    {
        super("checkin.operation.title", "checkin.operation.message");
    }

    public CheckinOperation(File[] resources, String comments, boolean bForced)
    {
        this();
        setAffectedFiles(resources);
        setValidOffline(true);

        mComments = comments;
        mbForced = bForced;
    }

    protected PlasticCommand createCommand()
    {
        // A forced checkin adds "--nchk"; otherwise null means no extra parameters.
        String[] parameters = (mbForced) ? new String[]{"--nchk"} : null;

        PlasticCommand cmd = new PlasticCommand(PlasticCommand.CHECKIN, getAffectedFiles(), parameters);
        cmd.setComments(mComments);
        cmd.setBlockExecution(true);

        // An error on one item does not cancel the rest of the checkin.
        cmd.setCancelOnError( false );

        return cmd;
    }

    /**
     * Before and after are both the current content of the same path with status NOT_CHANGED. The
     * entry therefore records the path without showing a content difference. Paths without a
     * VirtualFile are left out.
     */
    public List<PlasticOfflineChange> getChanges(Project project) {
        List<PlasticOfflineChange> changes = new ArrayList<PlasticOfflineChange>();

        for (File f : getAffectedFiles()) {
            FilePath filePath = getFilePath(f);
            ContentRevision beforeRevision = CurrentContentRevision.create(filePath);
            ContentRevision afterRevision = CurrentContentRevision.create(filePath);
            Change change = new Change(beforeRevision, afterRevision, FileStatus.NOT_CHANGED);
            if (filePath.getVirtualFile() != null)
                changes.add(new PlasticOfflineChange(filePath.getVirtualFile(), change));
        }

        return changes;
    }

    public String getComments()
    {
        return mComments;
    }

    public boolean isForced()
    {
        return mbForced;
    }
}
