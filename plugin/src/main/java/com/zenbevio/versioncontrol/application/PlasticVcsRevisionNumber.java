/*
 * Wraps a Plastic revision as an IDE revision number. It is built either from a RevisionInfo,
 * whose display name is prefixed with its branch, or from an InternalRevisionInfo plus a path,
 * whose spec becomes path#spec. Ordering looks only at timestamps, while equality and hashing use
 * the revision id and spec, so two revisions can compare as 0 without being equal.
 */
package com.zenbevio.versioncontrol.application;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticVcsRevisionNumber implements VcsRevisionNumber {
    /**
     * Used only to join spec and id into the string hashed by hashCode.
     */
    private static final String DEFAULT_SEPARATOR = "@def_sep#";
    private final @NotNull String mRevisionName;
    private final @NotNull String mRevisionSpec;
    private final @NotNull String mRepositorySpec;
    private final @NotNull Date mTimeStamp;
    private final long mRevId;

    public PlasticVcsRevisionNumber(@NotNull RevisionInfo revisionInfo) {
        // Falls back to the current time when reading the date throws.
        mTimeStamp = getInternalDate(revisionInfo);

        // The revision id string must parse as a long, or NumberFormatException leaves the
        // constructor.
        mRevId = Long.parseLong(revisionInfo.getRevisionId());
        mRevisionSpec = revisionInfo.getRevisionSpec();
        mRepositorySpec = revisionInfo.getRepositorySpec();

        // Example: branch "br:/main" and name "12" give "br:/main#12", which asString shows as
        // "/main#12".
        mRevisionName =
            (revisionInfo.getBranchName() != null && !revisionInfo.getBranchName().isEmpty())
                ? revisionInfo.getBranchName() + "#" + revisionInfo.getName()
                : revisionInfo.getName();
    }

    public PlasticVcsRevisionNumber(
        InternalRevisionInfo internalRevisionInfo,
        String path) {
        mTimeStamp = internalRevisionInfo.getTimeStamp();
        // The path is prefixed with '#', so revisions of different files with the same spec and id
        // stay distinct in equals and hashCode; the display name keeps the bare spec.
        mRevisionSpec = path.concat("#").concat(internalRevisionInfo.getRevisionSpec());
        mRepositorySpec = internalRevisionInfo.getRepositorySpec();
        mRevId = internalRevisionInfo.getRevId();
        mRevisionName = internalRevisionInfo.getRevisionSpec();
    }

    /*
     * VcsRevisionNumber implementation
     */

    @Override
    public String asString() {
        // Removes every occurrence of "br:", not only a leading one.
        return mRevisionName.replace("br:", "");
    }

    @Override
    public int compareTo(@NotNull VcsRevisionNumber vcsRevNumber) {
        // Revisions of other types and ones without a timestamp compare as 0.
        if (vcsRevNumber instanceof PlasticVcsRevisionNumber prn) {
            if (prn.getTimeStamp() == null) {
                return 0;
            }
            return mTimeStamp.compareTo(prn.getTimeStamp());
        }
        return 0;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public String getRevisionSpec() {
        return mRevisionSpec;
    }

    public String getRepositorySpec() {
        return mRepositorySpec;
    }

    public long getRevId() {
        return mRevId;
    }

    public boolean isCheckedOut() {
        if (mRevisionSpec == null) {
            return false;
        }

        // Trimmed and case-insensitive, so a spec ending in "co" or "CO" counts as checked out.
        return mRevisionSpec.toLowerCase().trim().endsWith("co");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so an instance never equals a subclass instance.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber) obj;

        return mRevId == other.mRevId && mRevisionSpec.equals(other.mRevisionSpec);
    }

    @Override
    public int hashCode() {
        String unique = mRevisionSpec + DEFAULT_SEPARATOR + mRevId;
        return unique.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }

    private Date getInternalDate(RevisionInfo revInfo) {
        try {
            // Any exception from getDate, checked or unchecked, is swallowed and replaced by the
            // current time.
            return revInfo.getDate();
        }
        catch (Exception e) {
        }
        return new Date();
    }
}
