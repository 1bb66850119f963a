/*
 * Wraps an integer category code that groups a merge result's file changes. The code is turned
 * into display text with a count, a remark, an icon and the list of items in that group. Codes 0
 * to 4 each select one of the merge result's lists, and the two negative codes stand for loading
 * and no-results placeholder rows. getAvailableCategories creates one instance for each group
 * whose has-flag is set on the result.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class FileConflictCategory {
    /**
     * These negative codes mark placeholder rows. Only getCategoryText handles them; the other
     * methods return null for them.
     */
    private static final int LOADING_CATEGORY = -1;
    private static final int NO_RESULTS_CATEGORY = -2;

    // 0: modified on source, 1: modified on source and destination, 2: added, 3: deleted, 4: moved
    private int mCategory;

    public FileConflictCategory(int category) {
        mCategory = category;
    }

    public String getCategoryText(MergeResult mergeResult) {
        switch (mCategory) {
            case NO_RESULTS_CATEGORY:
                return Localization.bind("merge.noresults");
            case LOADING_CATEGORY:
                return Localization.bind("merge.loading");
            case 0:
                // The count is the size of the matching list; for example, three adds bind "3"
                // into the added text. mergeResult must be non-null for codes 0 to 4, while the
                // placeholder codes never read it.
                return Localization.bind(
                        "merge.fileconflict.modifiedonsource",
                        Integer.toString(mergeResult.getFilesModifedOnSource().size()));
            case 1:
                return Localization.bind(
                        "merge.fileconflict.modifiedonsourcedestination",
                        Integer.toString(mergeResult.getFileConflicts().size()));
            case 2:
                return Localization.bind(
                        "merge.fileconflict.added",
                        Integer.toString(mergeResult.getAddsToApply().size()));
            case 3:
                return Localization.bind(
                        "merge.fileconflict.deleted",
                        Integer.toString(mergeResult.getDeletesToApply().size()));
            case 4:
                return Localization.bind(
                        "merge.fileconflict.moved",
                        Integer.toString(mergeResult.getMovesToApply().size()));
            default:
                return null;
        }
    }

    /**
     * This method is static and keyed by the raw code, so callers can get the remark without an
     * instance. Negative or unknown codes return null.
     */
    public static String getCategoryRemark(int fileConflictCategory) {
        switch (fileConflictCategory) {
            case 0:
                return Localization.bind("merge.fileconflict.modifiedonsource.remark");
            case 1:
                return Localization.bind("merge.fileconflict.modifiedonsourcedestination.remark");
            case 2:
                return Localization.bind("merge.fileconflict.added.remark");
            case 3:
                return Localization.bind("merge.fileconflict.deleted.remark");
            case 4:
                return Localization.bind("merge.fileconflict.moved.remark");
            default:
                return null;
        }
    }

    public Icon getImage() {
        switch (mCategory) {
            // Codes 0 and 1 share the changed-file icon, and the placeholder codes have no icon.
            case 0:
                return IconFactory.FileChangedIcon;
            case 1:
                return IconFactory.FileChangedIcon;
            case 2:
                return IconFactory.FileAddedIcon;
            case 3:
                return IconFactory.FileDeletedIcon;
            case 4:
                return IconFactory.FileMovedIcon;
            default:
                return null;
        }
    }

    /**
     * A null result yields an empty array rather than null, so callers can iterate without a
     * check.
     */
    public static Object[] getAvailableCategories(MergeResult mergeResult) {
        if (mergeResult == null)
            return new Object[0];

        List<FileConflictCategory> list = new ArrayList<FileConflictCategory>();

        // Each flag is checked on its own, so the array holds zero to five categories in code
        // order. For example, a result with only adds and moves gives codes 2 and 4.
        if (mergeResult.hasModifiedOnSourceConflicts())
            list.add(new FileConflictCategory(0));

        if (mergeResult.hasModifiedOnSourceAndDestinationConflicts())
            list.add(new FileConflictCategory(1));

        if (mergeResult.hasAddedConflicts())
            list.add(new FileConflictCategory(2));

        if (mergeResult.hasDeletedConflicts())
            list.add(new FileConflictCategory(3));

        if (mergeResult.hasMovedConflicts())
            list.add(new FileConflictCategory(4));

        // The elements are FileConflictCategory instances typed as Object.
        return list.toArray(new Object[list.size()]);
    }

    public Object[] getFileConflicts(MergeResult mergeResult) {
        // Unlike getAvailableCategories, a null result returns null here.
        if (mergeResult == null)
            return null;

        switch (mCategory) {
            case 0:
                return asObjectArray(mergeResult.getFilesModifedOnSource());
            case 1:
                return asObjectArray(mergeResult.getFileConflicts());
            case 2:
                return asObjectArray(mergeResult.getAddsToApply());
            case 3:
                return asObjectArray(mergeResult.getDeletesToApply());
            case 4:
                return asObjectArray(mergeResult.getMovesToApply());
            default:
                return null;
        }
    }

    /**
     * A raw ArrayList is accepted so that each of the MergeResult lists can be passed in; a null
     * list gives null.
     */
    public Object[] asObjectArray(ArrayList list) {
        if (list == null)
            return null;

        return list.toArray(new Object[list.size()]);
    }

}
