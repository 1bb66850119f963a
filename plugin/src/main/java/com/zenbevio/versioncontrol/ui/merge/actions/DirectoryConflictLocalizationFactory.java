/*
 * Maps a directory conflict's numeric type code to the localized texts the merge UI shows for it.
 * Both methods switch on the same codes, 10 through 20, and build message keys from a shared
 * per-type stem: one adds .src and .dst for the resolution choices, the other adds
 * .diffcontextmenu for the diff menu entry. Codes outside that range get empty keys or an empty
 * string rather than an error. A new conflict type therefore has to be added to both switches.
 */
package com.zenbevio.versioncontrol.ui.merge.actions;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.zenbevio.versioncontrol.i18n.Localization;

public class DirectoryConflictLocalizationFactory
{
    public static ActionsToResolveInfo getResolveActionPossibilities(DirectoryConflict conflict)
    {
        // Each case passes only the source and destination keys, so the rename choice always comes
        // from the default merge.dirconflict.rename key set by the two-argument constructor.
        switch (conflict.getConflictType())
        {
            case 10:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.addmove.src",
                    "merge.dirconflict.addmove.dst");
            case 11:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.changedelete.src",
                    "merge.dirconflict.changedelete.dst");
            case 12:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.cyclemove.src",
                    "merge.dirconflict.cyclemove.dst");
            case 13:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.deletechange.src",
                    "merge.dirconflict.deletechange.dst");
            case 14:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.deletemove.src",
                    "merge.dirconflict.deletemove.dst");
            case 15:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.divergentmove.src",
                    "merge.dirconflict.divergentmove.dst");
            case 16:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.eviltwin.src",
                    "merge.dirconflict.eviltwin.dst");
            case 17:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.loadedtwice.src",
                    "merge.dirconflict.loadedtwice.dst");
            case 18:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.moveadd.src",
                    "merge.dirconflict.moveadd.dst");
            case 19:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.movedelete.src",
                    "merge.dirconflict.movedelete.dst");
            case 20:
                return new ActionsToResolveInfo(
                    "merge.dirconflict.moveeviltwin.src",
                    "merge.dirconflict.moveeviltwin.dst");
        }
        // Unknown types still get an object rather than null, so callers need no null check; only
        // the rename text here comes from a real key.
        return new ActionsToResolveInfo("", "");
    }

    public static String getDiffContextMenuText(DirectoryConflict conflict)
    {
        // Must stay in step with getResolveActionPossibilities: a code handled there but not here
        // gets no menu text.
        switch (conflict.getConflictType())
        {
            case 10:
                return Localization.bind("merge.dirconflict.addmove.diffcontextmenu");
            case 11:
                return Localization.bind("merge.dirconflict.changedelete.diffcontextmenu");
            case 12:
                return Localization.bind("merge.dirconflict.cyclemove.diffcontextmenu");
            case 13:
                return Localization.bind("merge.dirconflict.deletechange.diffcontextmenu");
            case 14:
                return Localization.bind("merge.dirconflict.deletemove.diffcontextmenu");
            case 15:
                return Localization.bind("merge.dirconflict.divergentmove.diffcontextmenu");
            case 16:
                return Localization.bind("merge.dirconflict.eviltwin.diffcontextmenu");
            case 17:
                return Localization.bind("merge.dirconflict.loadedtwice.diffcontextmenu");
            case 18:
                return Localization.bind("merge.dirconflict.moveadd.diffcontextmenu");
            case 19:
                return Localization.bind("merge.dirconflict.movedelete.diffcontextmenu");
            case 20:
                return Localization.bind("merge.dirconflict.moveeviltwin.diffcontextmenu");
        }
        // Unhandled codes yield an empty string rather than null.
        return "";
    }
}
