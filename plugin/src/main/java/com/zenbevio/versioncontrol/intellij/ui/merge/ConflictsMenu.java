/*
 * Base class for a popup menu attached to a conflicts tree table. The constructor registers a
 * mouse listener that reacts to a popup trigger over an enabled table. It asks the subclass's
 * aboutToShow whether to open the menu and, if so, shows it at the click point. Subclasses add
 * their items to mMenu and use getSelectedObject to read the user object of the selected tree
 * node.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Shows a context menu on a conflicts tree table.
 */
public abstract class ConflictsMenu {
    protected JPopupMenu mMenu;
    protected TreeTable mTreeTable;

    public ConflictsMenu(TreeTable treeTable) {
        mMenu = new JPopupMenu();
        mTreeTable = treeTable;

        treeTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            private void showMenu(MouseEvent e) {
                TreeTable tree = (TreeTable)e.getSource();
                if (e.isPopupTrigger() && tree.isEnabled()) {
                    if (aboutToShow()) {
                        show(tree, e.getX(), e.getY());
                    }
                }
            }
        });
    }

    protected Object getSelectedObject() {
        return getSelection(mTreeTable.getTree());
    }

    public static Object getSelection(JTree tree) {
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return null;
        Object node = path.getLastPathComponent();
        if (node == null)
            return null;
        // This assumes every node is a DefaultMutableTreeNode; any other node type makes the cast
        // throw ClassCastException.
        return ((DefaultMutableTreeNode)node).getUserObject();
    }

    public abstract boolean aboutToShow();

    public void show(Component c, int x, int y) {
        mMenu.show(c, x, y);
    }

    /**
     * Positions at or below 0, or past the last item, are ignored, so this never changes the first
     * item. Components that are not JMenuItems are skipped.
     */
    protected void enableMenuItem(int pos, boolean enablement) {
        if (mMenu == null || pos <= 0 || pos >= mMenu.getComponentCount())
            return;

        JMenuItem menuItem = getMenuItemAt(pos);
        if (menuItem != null) {
            menuItem.setEnabled(enablement);
        }
    }

    protected JMenuItem getMenuItemAt(int index) {
        // An index outside the menu's components makes getComponent throw. Separators and other
        // components that are not menu items yield null.
        Component c = mMenu.getComponent(index);
        if (c instanceof JMenuItem)
            return (JMenuItem)c;

        return null;
    }
}
