// Stand-in for the client library: the changeset a merge comes from.
package com.codicesoftware.plastic.commontypes.merge;

public class MergeSource {
    private final String mChangesetSpec;

    public MergeSource(String changesetSpec) {
        mChangesetSpec = changesetSpec;
    }

    /** "cs:&lt;number&gt;". */
    public String getChangesetSpec() {
        return mChangesetSpec;
    }
}
