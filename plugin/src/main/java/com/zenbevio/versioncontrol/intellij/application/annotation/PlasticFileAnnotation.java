/*
 * Presents annotate results to IntelliJ, answering per-line queries for revision, date, author,
 * tooltip and revision number by zero-based index into a PlasticAnnotationInfo. A null annotation
 * info, which the provider passes for empty annotations, makes the per-line queries return null or
 * an empty string and the line count zero. The three aspect objects read the same info and turn a
 * VcsException into an empty string. getLineRevisionNumber shows an error dialog on that exception
 * and getLineDate rethrows it unchecked. The history list is only stored and handed back.
 */
package com.zenbevio.versioncontrol.intellij.application.annotation;

import com.codicesoftware.plastic.commontypes.AnnotatedLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcsHelper;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.annotate.AnnotationSourceSwitcher;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;
import com.zenbevio.versioncontrol.intellij.actions.utils.ActionUtils;
import com.zenbevio.versioncontrol.application.PlasticVcsRevisionNumber;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlasticFileAnnotation extends FileAnnotation
{
    private PlasticAnnotationInfo mPlasticAnnotationInfo;
    private VirtualFile mVirtualFile;
    private final Project mProject;
    /**
     * Revision the whole annotation was requested for, null when the local file was annotated;
     * returned by getCurrentRevision.
     */
    private final VcsRevisionNumber mLastRevisionNumber;
    /**
     * Null for an empty annotation or when the history query failed.
     */
    private List<VcsFileRevision> mHistory = null;

    public PlasticFileAnnotation(@NotNull Project project, @NotNull VirtualFile vFile,
        PlasticAnnotationInfo plasticAnnotationInfo, List<VcsFileRevision> history,
        VcsRevisionNumber revision)
    {
        super(project);

        mVirtualFile = vFile;
        mProject = project;
        mLastRevisionNumber = revision;
        mPlasticAnnotationInfo = plasticAnnotationInfo;

        mHistory = history;
    }

    /**
     * Hidden by default; shows the revision spec of the revision recorded for the line.
     */
    private final LineAnnotationAspect REVISION = new LineAnnotationAspect()
    {

        @Nullable
        public String getValue(int lineNumber)
        {
            try {
                if (mPlasticAnnotationInfo == null)
                    return null;

                AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

                if (annotatedLine == null)
                    return null;

                return annotatedLine.getRevisionInfo().getRevisionSpec();
            } catch (VcsException ex) {
                // A VcsException yields an empty string, while a missing line yields null.
                return "";
            }
        }

        @Nullable
        public String getTooltipText(int i) { return null; }

        @NotNull
        public String getId() { return "Revision"; }

        public boolean isShowByDefault() { return false; }
    };

    /**
     * Medium date style in the default locale, so only the date part of the timestamp is shown.
     */
    private DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final LineAnnotationAspect DATE = new LineAnnotationAspect()
    {
        @Nullable
        public String getValue(int lineNumber)
        {
            try {

                if (mPlasticAnnotationInfo == null)
                    return null;

                AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

                if (annotatedLine == null)
                    return null;

                return mDateFormatter.format(annotatedLine.getRevisionInfo().getTimeStamp());
            } catch (VcsException ex) {
                return "";
            }
        }

        @Nullable
        public String getTooltipText(int i) { return null; }

        @NotNull
        public String getId() { return "Date"; }

        public boolean isShowByDefault() { return true; }
    };

    private final LineAnnotationAspect OWNER = new LineAnnotationAspect()
    {
        @Nullable
        public String getValue(int lineNumber)
        {
            try {
                if (mPlasticAnnotationInfo == null)
                    return null;

                AnnotatedLine annotLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

                if ( annotLine == null)
                    return null;

                // Owner as reported by the annotate command, exposed under the Author aspect id.
                return annotLine.getOwner();
            } catch (VcsException ex) {
                return "";
            }
        }

        @Nullable
        public String getTooltipText(int i) { return null; }

        @NotNull
        public String getId() {  return "Author"; }

        public boolean isShowByDefault() { return true; }
    };

    @NotNull
    public LineAnnotationAspect[] getAspects()
    {
        // A new array is built on each call, in the order revision, date, author.
        LineAnnotationAspect[] ret = { REVISION, DATE, OWNER };

        return ret;
    }

    public void dispose() { }

    public String getToolTip(int lineNumber) {
        // check whether a revision number is a PlasticVcsRevisionNumber
        VcsRevisionNumber vcsRevisionNumber = getLineRevisionNumber(lineNumber);

        // instanceof also rejects null, so a line with no revision gets an empty tooltip.
        if (vcsRevisionNumber instanceof PlasticVcsRevisionNumber) {
            PlasticVcsRevisionNumber plasticRevisionNumber =
                    (PlasticVcsRevisionNumber)vcsRevisionNumber;

            // set it as the tooltip if found otherwise return
            return plasticRevisionNumber.getRevisionSpec();
        }

        return "";
    }

    public String getAnnotatedContent() {
        if (mPlasticAnnotationInfo == null)
            return "";

        StringBuilder contentWithoutLineBreaks = new StringBuilder();

        // Indexes run from 0 to size - 1, so each lookup is in range; a null element is skipped
        // without a newline, while a line whose read throws still gets one.
        for (int i = 0; i < mPlasticAnnotationInfo.size(); i++)
        {
            try {
                AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(i);

                if (annotatedLine == null)
                    continue;

                // Embedded CR and LF are stripped so each annotated line yields one output line,
                // e.g. "a\r\n" becomes "a" followed by the appended "\n".
                contentWithoutLineBreaks.append(
                        annotatedLine.getLine().replaceAll("\\n", "").replaceAll("\\r", ""));
            } catch (VcsException ex) { }

            contentWithoutLineBreaks.append("\n");
        }

        return contentWithoutLineBreaks.toString();
    }

    public VcsRevisionNumber getLineRevisionNumber(int lineNumber) {
        try {
            if (mPlasticAnnotationInfo == null)
                return null;

            AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

            if (annotatedLine == null)
                return null;

            // A new PlasticVcsRevisionNumber is built on each call, pairing the line's revision
            // info with the file path from ActionUtils.
            return new PlasticVcsRevisionNumber(annotatedLine.getRevisionInfo(),
                    ActionUtils.getCorrectPath(mVirtualFile));
        } catch (VcsException ex) {
            AbstractVcsHelper.getInstance(mProject).showError(ex,
                    Localization.bind("dialog.title.plastic"));

        }
        return null;
    }

    public List<VcsFileRevision> getRevisions() {
        return mHistory;
    }

    public Date getLineDate(int lineNumber) {
        try {
            if (mPlasticAnnotationInfo == null)
                return null;

            AnnotatedLine annotatedLine = mPlasticAnnotationInfo.getAnnotatedLine(lineNumber);

            if (annotatedLine == null)
                return null;

            return annotatedLine.getRevisionInfo().getTimeStamp();
        } catch (VcsException ex) {
            // Unlike the other line lookups, a read failure here propagates as an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    public boolean revisionsNotEmpty() {
        // A null history counts the same as an empty one.
        return mHistory != null && !mHistory.isEmpty();
    }

    /**
     * Delegates, so it also builds a new revision number object and shares the error dialog on
     * failure.
     */
    public VcsRevisionNumber originalRevision(int lineNumber) {
        // the original revision is the same as the line's revision
        return getLineRevisionNumber(lineNumber);
    }

    @Nullable
    public VcsRevisionNumber getCurrentRevision() {
        return mLastRevisionNumber;
    }

    public int getLineCount() {
        // Zero lines for an empty annotation, matching the empty string from getAnnotatedContent.
        if (mPlasticAnnotationInfo == null)
            return 0;

        return mPlasticAnnotationInfo.size();
    }

    public VirtualFile getFile() {
        return mVirtualFile;
    }

    // annotation source switching is not supported
    public AnnotationSourceSwitcher getAnnotationSourceSwitcher() {
        return null;
    }
}
