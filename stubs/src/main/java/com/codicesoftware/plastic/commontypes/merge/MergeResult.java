// Stand-in for the client library: what a merge from a branch, label or changeset into a workspace brings.
package com.codicesoftware.plastic.commontypes.merge;

import java.util.ArrayList;
import java.util.Collection;

public class MergeResult {
    private final MergeSource mSource;
    private final ArrayList mFilesModifedOnSource = new ArrayList();
    private final ArrayList mFileConflicts = new ArrayList();
    private final ArrayList mAddsToApply = new ArrayList();
    private final ArrayList mDeletesToApply = new ArrayList();
    private final ArrayList mMovesToApply = new ArrayList();
    private final ArrayList<DirectoryConflict> mDirectoryConflicts = new ArrayList<>();

    public MergeResult(MergeSource source) {
        mSource = source;
    }

    public MergeSource getSource() {
        return mSource;
    }

    public ArrayList getFilesModifedOnSource() {
        return mFilesModifedOnSource;
    }

    public ArrayList getFileConflicts() {
        return mFileConflicts;
    }

    public ArrayList getAddsToApply() {
        return mAddsToApply;
    }

    public ArrayList getDeletesToApply() {
        return mDeletesToApply;
    }

    public ArrayList getMovesToApply() {
        return mMovesToApply;
    }

    public Collection<DirectoryConflict> getDirectoryConflicts() {
        return mDirectoryConflicts;
    }

    public boolean hasModifiedOnSourceConflicts() {
        return !mFilesModifedOnSource.isEmpty();
    }

    public boolean hasModifiedOnSourceAndDestinationConflicts() {
        return !mFileConflicts.isEmpty();
    }

    public boolean hasAddedConflicts() {
        return !mAddsToApply.isEmpty();
    }

    public boolean hasDeletedConflicts() {
        return !mDeletesToApply.isEmpty();
    }

    public boolean hasMovedConflicts() {
        return !mMovesToApply.isEmpty();
    }

    public boolean isEmpty() {
        return mFilesModifedOnSource.isEmpty() && mFileConflicts.isEmpty() && mAddsToApply.isEmpty()
                && mDeletesToApply.isEmpty() && mMovesToApply.isEmpty() && mDirectoryConflicts.isEmpty();
    }
}
