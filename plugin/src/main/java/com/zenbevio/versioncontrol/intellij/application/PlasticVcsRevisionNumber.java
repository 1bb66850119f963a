/*
 * Wraps a backend revision as an IDE revision number, built either from full revision info or from
 * internal info plus a file path. Ordering looks only at timestamps, while equality and hashing
 * use the revision spec and id, so two revisions can compare as 0 and still be unequal.
 */
package com.zenbevio.versioncontrol.intellij.application;

import com.codicesoftware.plastic.commontypes.InternalRevisionInfo;
import com.codicesoftware.plastic.commontypes.RevisionInfo;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PlasticVcsRevisionNumber implements VcsRevisionNumber
{
    /**
     * Joins spec and id in hashCode, so the hash depends on the same two fields that equals
     * compares.
     */
    private static final String DEFAULT_SEPARATOR = "@def_sep#";

    @NotNull private final String mRevisionName;

    @NotNull private final String mRevisionSpec;

    @NotNull private final String mRepositorySpec;

    @NotNull private final Date mTimeStamp;

    private final long mRevId;

    public PlasticVcsRevisionNumber(@NotNull RevisionInfo revisionInfo)
    {
        mTimeStamp = getInternalDate(revisionInfo);
        // Long.parseLong throws NumberFormatException when the id isn't a decimal number.
        mRevId = Long.parseLong(revisionInfo.getRevisionId());
        mRevisionSpec = revisionInfo.getRevisionSpec();
        mRepositorySpec = revisionInfo.getRepositorySpec();
        // Example: branch "br:/main" and name "5" give "br:/main#5"; a null or empty branch leaves
        // just the name.
        mRevisionName = revisionInfo.getBranchName() != null && !revisionInfo.getBranchName().isEmpty() ?
                revisionInfo.getBranchName() + "#" + revisionInfo.getName() :
                revisionInfo.getName();
    }

    public PlasticVcsRevisionNumber(InternalRevisionInfo internalRevisionInfo, String path)
    {
        mTimeStamp = internalRevisionInfo.getTimeStamp();
        // The stored spec is prefixed with the path and "#", while the display name keeps the bare
        // spec.
        mRevisionSpec = path.concat("#").concat(internalRevisionInfo.getRevisionSpec());
        mRepositorySpec = internalRevisionInfo.getRepositorySpec();
        mRevId = internalRevisionInfo.getRevId();
        mRevisionName = internalRevisionInfo.getRevisionSpec();
    }

    public String asString()
    {
        // Removes every "br:" occurrence, so "br:/main#5" displays as "/main#5".
        return mRevisionName.replace("br:", "");
    }

    @Override
    public int compareTo(@NotNull VcsRevisionNumber vcsRevNumber)
    {
        // Ordering is by timestamp only; any other kind of revision number compares as 0.
        if (vcsRevNumber instanceof PlasticVcsRevisionNumber)
        {
            PlasticVcsRevisionNumber number = (PlasticVcsRevisionNumber) vcsRevNumber;

            if (number.getTimeStamp() == null)
            {
                return 0;
            }

            return mTimeStamp.compareTo(number.getTimeStamp());
        }

        return 0;
    }

    public Date getTimeStamp()
    {
        return mTimeStamp;
    }

    public String getRevisionSpec()
    {
        return mRevisionSpec;
    }

    public String getRepositorySpec()
    {
        return mRepositorySpec;
    }

    public long getRevId()
    {
        return mRevId;
    }

    public boolean isCheckedOut()
    {
        if (mRevisionSpec == null)
        {
            return false;
        }

        // True when the spec ends in "co" once lowercased and trimmed, e.g. "file#CO ".
        return mRevisionSpec.toLowerCase().trim().endsWith("co");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }

        PlasticVcsRevisionNumber other = (PlasticVcsRevisionNumber)obj;
        return mRevId == other.mRevId && mRevisionSpec.equals(other.mRevisionSpec);
    }

    @Override
    public int hashCode()
    {
        String unique = mRevisionSpec + DEFAULT_SEPARATOR + mRevId;
        return unique.hashCode();
    }

    @Override
    public String toString()
    {
        return asString();
    }

    private Date getInternalDate(RevisionInfo revInfo)
    {
        // Falls back to the current time if reading the date throws, so this constructor still
        // gets a timestamp.
        try
        {
            return revInfo.getDate();
        }
        catch(Exception e)
        {
            return new Date();
        }
    }
}
