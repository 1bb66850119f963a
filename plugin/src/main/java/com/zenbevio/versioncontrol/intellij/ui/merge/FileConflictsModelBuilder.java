/*
 * Turns a merge controller's result into a tree-table model and describes its two columns.
 * create() builds a root whose rows are either one message node or, for each available
 * FileConflictCategory, a category node followed by that category's conflicts. The Path and Type
 * columns read each node's user object and choose text and icon by its runtime type, calling back
 * into the controller for category text. Both static methods take the same controller, and
 * create() only fills in categories once the controller reports it is not loading.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.DiffMoved;
import com.codicesoftware.plastic.commontypes.merge.Difference;
import com.codicesoftware.plastic.commontypes.merge.FileConflict;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.IndentedIcon;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class FileConflictsModelBuilder {


    public static TreeNode create(final MergeController controller) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        // A null controller falls into the else branch and shows the loading message, the same as
        // a controller that is still loading.
        if (controller != null && !controller.isLoading()) {
            Object[] categories = FileConflictCategory.getAvailableCategories(controller.getMergeResult());

            // A null category array leaves the root empty; an empty array gets the single
            // no-results node and the loop below adds nothing.
            if (categories != null) {

                if (categories.length == 0) {
                    root.add(new DefaultMutableTreeNode(Localization.bind("merge.noresults")));
                }

                for (Object category : categories) {
                    FileConflictCategory c = (FileConflictCategory) category;
                    // The category node allows children but is given none.
                    DefaultMutableTreeNode cnode = new DefaultMutableTreeNode(category, true);
                    root.add(cnode);

                    for (Object fc : c.getFileConflicts(controller.getMergeResult())) {
                        // Conflicts are added to the root, not to cnode, so each category row is
                        // followed by its conflicts as siblings; the 20-pixel IndentedIcon in the
                        // Path renderer is what sets them apart.
                        root.add(new DefaultMutableTreeNode(fc));
                    }
                }
            }
        } else {
            root.add(new DefaultMutableTreeNode(Localization.bind("merge.loading")));
        }

        return root;
    }

    public static ColumnInfo[] createColumns(final MergeController controller) {
        return new ColumnInfo[]{
                new ColumnInfo("Path") {
                    private DefaultTableCellRenderer mRenderer = new DefaultTableCellRenderer();

                    @Override
                    public Object valueOf(Object node) {
                        // The instanceof tests run in order, so an object matching several types
                        // takes the first branch; String message nodes such as the loading text
                        // match none of them and return an empty cell.
                        Object obj = ((DefaultMutableTreeNode) node).getUserObject();
                        if (obj instanceof FileConflictCategory) {
                            return ((FileConflictCategory) obj).getCategoryText(controller.getMergeResult());
                        } else if (obj instanceof FileConflict) {
                            return ((FileConflict) obj).getPath();
                        } else if (obj instanceof DiffMoved) {
                            return ((DiffMoved) obj).getSrcPath();
                        } else if (obj instanceof Difference) {
                            return ((Difference) obj).getPath();
                        }
                        
                        return "";
                    }

                    @Override
                    public TableCellRenderer getRenderer(Object item) {
                        Object obj = ((DefaultMutableTreeNode) item).getUserObject();
                        Icon icon = null;
                        if (obj instanceof FileConflictCategory) {
                            icon = ((FileConflictCategory) obj).getImage();
                        }

                        if (obj instanceof FileConflict) {
                            FileConflict conflict = (FileConflict) obj;
                            icon = getFileTypeIcon(conflict.getPath());
                        }

                        if (obj instanceof Difference) {
                            Difference difference = (Difference) obj;
                            icon = getFileTypeIcon(difference.getPath());
                        }

                        if (icon != null) {
                            if (!(obj instanceof FileConflictCategory)) {
                                icon = new IndentedIcon(icon, 20);
                            }
                        }
                        // One renderer serves every row, so a row without an icon clears it.
                        mRenderer.setIcon(icon);

                        return mRenderer;
                    }
                },

                new ColumnInfo("Type") {
                    @Override
                    public Object valueOf(Object node) {
                        Object obj = ((DefaultMutableTreeNode) node).getUserObject();
                        if (obj instanceof FileConflict) {
                            return FileConflictCategory.getCategoryRemark(((FileConflict) obj).getType());
                        } else if (obj instanceof DiffMoved) {
                            DiffMoved moved = (DiffMoved) obj;
                            // A moved item shows its remark, a space and the destination path, for
                            // example the remark followed by " /dst/a.txt", while the Path column
                            // shows its source path.
                            return FileConflictCategory.getCategoryRemark(moved.getType()) + " " + moved.getDstPath();
                        } else if (obj instanceof Difference) {
                            return FileConflictCategory.getCategoryRemark(((Difference) obj).getType());
                        }
                        return "";
                    }
                }
        };
    }

    private static Icon getFileTypeIcon(String filePath) {
        // The whole path is passed as the file name, and the icon comes from whatever file type
        // FileTypeManager matches for it.
        FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(filePath);
        return fileType.getIcon();
    }

}
