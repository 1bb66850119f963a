/*
 * Supplies the tree model and columns for a flat directory-conflict table. create returns a root
 * with one message node when the controller is absent, still loading or has no result. Otherwise
 * the root has one node per conflict: those from the merge result first, then those held in the
 * solved-conflicts store. The four columns read each row's user object. For conflicts, Title, Tip
 * and Status all call getResolutionInfo, whose null result marks a row unsolved. Message rows hold
 * strings, which appear in the Title column with blank cells elsewhere.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.ColumnInfo;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.IconFactory;
import com.zenbevio.versioncontrol.ui.merge.actions.ActionsToResolveInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class DirConflictsModelBuilder {
    public static TreeNode create(MergeController controller, SolvedConflictsStorer solvedConflicts) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        // Determine whether it's loading
        if (controller == null || controller.isLoading()) {
            root.add(new DefaultMutableTreeNode(Localization.bind("merge.loading")));
            return root;
        }

        // Determine whether result is null
        MergeResult result = controller.getMergeResult();
        if (result == null) {
            root.add(new DefaultMutableTreeNode(Localization.bind("merge.noresults")));
            return root;
        }

        // The list is not deduplicated, so a conflict present in both sources appears as two rows.
        List<DirectoryConflict> conflictsToShow = new ArrayList<DirectoryConflict>();
        conflictsToShow.addAll(result.getDirectoryConflicts());
        conflictsToShow.addAll(solvedConflicts.getConflicts());

        for (DirectoryConflict c : conflictsToShow) {
            root.add(new DefaultMutableTreeNode(c));
        }

        return root;
    }

    private static Object getUserObject(Object node) {
        // The column callbacks pass tree nodes, which must be DefaultMutableTreeNode as create
        // builds them; anything else throws ClassCastException.
        return ((DefaultMutableTreeNode)node).getUserObject();
    }

    public static ColumnInfo[] createColumns(final SolvedConflictsStorer solvedConflicts) {
        ColumnInfo[] columns = {
                new ColumnInfo("Title") {
                    // One renderer per column instance is reused for every row, so its icon is
                    // replaced on each call.
                    private DefaultTableCellRenderer mRenderer = new DefaultTableCellRenderer();

                    public Object valueOf(Object o) {
                        Object obj = getUserObject(o);
                        return (obj instanceof DirectoryConflict) ?
                                ((DirectoryConflict)obj).getConflictUserInfo().getConflictTitle() :
                                obj.toString();
                    }

                    @Override
                    public TableCellRenderer getRenderer(Object o) {
                        Object obj = getUserObject(o);

                        // The icon has two layers: 0 is the folder and 1 is the status overlay.
                        // For a string row neither layer is set, so no icon is drawn.
                        LayeredIcon icon = new LayeredIcon(2);

                        if (obj instanceof DirectoryConflict) {
                            DirectoryConflict conflict = (DirectoryConflict)obj;
                            icon.setIcon(PlatformIcons.FOLDER_ICON, 0);
                            // The overlay is a warning while the conflict is not stored as solved,
                            // and OK once it is.
                            ActionsToResolveInfo resolutionInfo = getResolutionInfo(solvedConflicts, conflict);
                            if (resolutionInfo == null)
                                icon.setIcon(IconFactory.WarningOverlay, 1);
                            else
                                icon.setIcon(IconFactory.OkOverlay, 1);
                        }

                        mRenderer.setIcon(icon);
                        return mRenderer;
                    }
                },
                new ColumnInfo("Path") {
                    public Object valueOf(Object o) {
                        Object obj = getUserObject(o);
                        if (obj instanceof DirectoryConflict)
                            return ((DirectoryConflict)obj).getSourceOperation().getPath();

                        return "";
                    }
                },
                new ColumnInfo("Tip") {
                    public Object valueOf(Object o) {
                        Object obj = getUserObject(o);
                        if (obj instanceof DirectoryConflict) {
                            ActionsToResolveInfo resolutionInfo = getResolutionInfo(
                                    solvedConflicts,
                                    (DirectoryConflict)obj);
                            // For example, a conflict not yet in the store shows the
                            // choose-resolution hint; after a resolution is stored, the tip shows
                            // that resolution's short action text.
                            if (resolutionInfo == null)
                                return Localization.bind("merge.dirconflict.chooseresolution");
                            else
                                return resolutionInfo.getSelectedShortActionText();
                        }
                        return "";
                    }
                },
                new ColumnInfo("Status") {
                    public Object valueOf(Object o) {
                        Object obj = getUserObject(o);
                        if (obj instanceof DirectoryConflict) {
                            ActionsToResolveInfo resolutionInfo = getResolutionInfo(
                                    solvedConflicts,
                                    (DirectoryConflict)obj);
                            if (resolutionInfo == null)
                                return Localization.bind("merge.dirconflict.status.notsolved");
                            else
                                return Localization.bind("merge.dirconflict.status.solved");
                        }
                        return "";
                    }
                },
        };
        return columns;
    }

    protected static ActionsToResolveInfo getResolutionInfo(SolvedConflictsStorer solvedConflicts,
                                                            DirectoryConflict conflict) {
        // A conflict counts as solved only if the store reports that it exists; otherwise null is
        // returned without consulting the lookup.
        if (solvedConflicts.exists(conflict))
            return solvedConflicts.getResolveInfoForConflict(conflict);
        return null;
    }
}
