/*
 * Wraps the per-line annotation results for one file and returns a line's AnnotatedLine by
 * zero-based index, giving null instead of an exception for negative or too-large indexes.
 */
package com.zenbevio.versioncontrol.intellij.application.annotation;

import com.codicesoftware.plastic.commontypes.AnnotatedLine;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;

public class PlasticAnnotationInfo
{
    /**
     * Raw list holding the constructor argument itself, not a copy; elements are cast to
     * AnnotatedLine when read.
     */
    private ArrayList mAnnotationContent;
    private VirtualFile mVirtualFile;

    public PlasticAnnotationInfo(VirtualFile vFile, ArrayList annotatedLines)
    {
        mAnnotationContent = annotatedLines;
        mVirtualFile = vFile;
    }

    public VirtualFile getVirtualFile()
    {
        return mVirtualFile;
    }

    public AnnotatedLine getAnnotatedLine(int i) throws VcsException
    {
        if (i < 0)
            return null;

        if (i >= mAnnotationContent.size())
            return null;

        return (AnnotatedLine)mAnnotationContent.get(i);
    }

    public int size()
    {
        return mAnnotationContent.size();
    }
}
