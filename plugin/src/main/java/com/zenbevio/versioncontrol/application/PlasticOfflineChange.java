/*
 * Pairs a virtual file with the IDE Change for it, or with no Change when the file is to be
 * reported as unversioned. Each item starts valid; the offline change provider skips items marked
 * invalid when it builds the change list.
 */
package com.zenbevio.versioncontrol.application;

import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public class PlasticOfflineChange
{
    /**
     * Null means the file is reported as unversioned rather than as a change.
     */
    private Change mChange;
    private VirtualFile mVirtualFile;
    private boolean mIsValid;

    PlasticOfflineChange(@Nullable final VirtualFile vFile)
    {
        this(vFile, null);
    }

    public PlasticOfflineChange(@Nullable final VirtualFile vFile, final Change change)
    {
        mVirtualFile = vFile;
        mChange = change;
        mIsValid = true;
    }

    public VirtualFile getVirtualFile()
    {
        return mVirtualFile;
    }

    public Change getChange()
    {
        return mChange;
    }

    public void setValid(final boolean isValid)
    {
        mIsValid = isValid;
    }

    boolean isValid()
    {
        return mIsValid;
    }
}
