/*
 * Holds a merge's settings as int codes plus an optional custom ancestor changeset, with setters
 * that store any value unchecked. The constructor picks defaults, and toCommandArguments reads all
 * four fields at call time, so later setter calls change its output.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import java.util.ArrayList;

/**
 * Merge settings that toCommandArguments turns into command-line flags.
 */
public class MergeOptions {
    // #constants
    public static final int CONTRIBUTOR_BOTH = 0;
    public static final int CONTRIBUTOR_DST = 1;
    /**
     * Contributor codes are compared only to these two, so any other value, CONTRIBUTOR_BOTH
     * included, adds no contributor flag.
     */
    public static final int CONTRIBUTOR_SRC = 2;

    public static final int RESOLUTION_SHOW_MERGETOOL = 0;
    public static final int RESOLUTION_AUTO_IF_NO_CONFLICTS = 1;

    public static final int ANCESTOR_AUTO = 0;
    /**
     * Only ANCESTOR_USERDEFINED is tested, so any other mode acts as automatic.
     */
    public static final int ANCESTOR_USERDEFINED = 1;

    // #privates
    private int contributors;
    private int resolutionMethod;
    private int ancestorMode;
    /**
     * Starts null because the constructor leaves it unset, and it is read only in user-defined
     * ancestor mode.
     */
    private String customAncestor;

    // #public
    public MergeOptions() {
        // With these defaults toCommandArguments returns just [--mergetype=forced]: resolution 1
        // is not the mergetool value, the ancestor is automatic, and both contributors add
        // nothing.
        setContributors(CONTRIBUTOR_BOTH);
        setResolutionMethod(RESOLUTION_AUTO_IF_NO_CONFLICTS);
        setAncestorMode(ANCESTOR_AUTO);
    }

    public void setContributors(int contributors) {
        this.contributors = contributors;
    }

    public int getContributors() {
        return contributors;
    }

    public void setResolutionMethod(int resolutionMethod) {
        this.resolutionMethod = resolutionMethod;
    }

    public int getResolutionMethod() {
        return this.resolutionMethod;
    }

    public void setAncestorMode(int ancestorMode) {
        this.ancestorMode = ancestorMode;
    }

    public int getAncestorMode() {
        return ancestorMode;
    }

    public void setCustomAncestor(String customAncestor) {
        this.customAncestor = customAncestor;
    }

    public String getCustomAncestor() {
        return this.customAncestor;
    }

    public String[] toCommandArguments() {
        ArrayList arguments = new ArrayList();
        // Always emitted first. Any value other than RESOLUTION_SHOW_MERGETOOL means forced.
        if (resolutionMethod == RESOLUTION_SHOW_MERGETOOL) {
            arguments.add("--mergetype=onlyone");
        } else {
            arguments.add("--mergetype=forced");
        }

        // Returns early, so the contributor flags are skipped. Ancestor "42" gives
        // [--mergetype=forced, --ancestor=cs:42, --strategy=manual]. Set customAncestor first: a
        // null would become "cs:null".
        if (ancestorMode == ANCESTOR_USERDEFINED) {
            arguments.add("--ancestor=cs:" + customAncestor);
            arguments.add("--strategy=manual");
            return toStringArray(arguments);
        }

        // CONTRIBUTOR_BOTH adds no flag.
        if (contributors == CONTRIBUTOR_DST) {
            arguments.add("--keepdestination");
        } else if (contributors == CONTRIBUTOR_SRC) {
            arguments.add("--keepsource");
        }

        return toStringArray(arguments);
    }

    private String[] toStringArray(ArrayList collection) {
        // The raw list needs a cast; passing a presized String array makes toArray fill and return
        // a String[].
        return (String[]) collection.toArray(new String[collection.size()]);
    }
}
