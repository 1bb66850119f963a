/*
 * Records which directory conflicts have been resolved and with which ActionsToResolveInfo, keyed
 * by the conflict object in a HashMap.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.zenbevio.versioncontrol.ui.merge.actions.ActionsToResolveInfo;

import java.util.Collection;
import java.util.HashMap;

public class SolvedConflictsStorer {

    private HashMap<DirectoryConflict, ActionsToResolveInfo> conflictsSolved = new HashMap<DirectoryConflict, ActionsToResolveInfo>();

    public void clear() {
        conflictsSolved.clear();
    }

    public void addSolvedConflict(DirectoryConflict dirConflict, ActionsToResolveInfo resolveInfo) {
        // A conflict already stored has its resolve info replaced, so count() does not grow for a
        // repeated key.
        conflictsSolved.put(dirConflict, resolveInfo);
    }

    public Collection<DirectoryConflict> getConflicts() {
        // Returns the map's live key view: later adds and clear() show through it, and removing
        // from it removes the stored entry.
        return conflictsSolved.keySet();
    }

    public boolean exists(DirectoryConflict conflict) {
        return conflictsSolved.containsKey(conflict);
    }

    public ActionsToResolveInfo getResolveInfoForConflict(DirectoryConflict conflict) {
        // An unknown conflict yields null.
        if (!exists(conflict))
            return null;

        return conflictsSolved.get(conflict);
    }

    public boolean isEmpty() {
        return conflictsSolved.size() == 0;
    }

    public int count() {
        return conflictsSolved.size();
    }
}
