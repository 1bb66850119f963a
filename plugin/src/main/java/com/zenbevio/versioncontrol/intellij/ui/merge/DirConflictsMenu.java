/*
 * Builds the two-item popup for directory conflicts: a resolve item and a diff item whose label
 * comes from the selected conflict. Each item's action casts the current selection to
 * DirectoryConflict and runs the matching action with the shared controller and solved-conflicts
 * store. aboutToShow always lets the menu open, but first disables or hides items so neither
 * action is offered on a message row.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.merge.actions.DirectoryConflictDiffOperation;
import com.zenbevio.versioncontrol.ui.merge.actions.DirectoryConflictLocalizationFactory;
import com.zenbevio.versioncontrol.ui.merge.actions.ResolveDirectoryConflictAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Offers context menu options for a directory conflict.
 * 1. Resolve conflict
 * 2. Diff (text depends on the selected conflict)
 */
public class DirConflictsMenu extends ConflictsMenu {
    public DirConflictsMenu(TreeTable treeTable, MergeController controller, SolvedConflictsStorer solvedConflicts) {
        super(treeTable);

        JMenuItem resolve = new JMenuItem(Localization.bind("merge.dirconflict.contextmenu.resolve"));
        resolve.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ResolveDirectoryConflictAction(
                        treeTable,
                        (DirectoryConflict)getSelectedObject(),
                        controller,
                        solvedConflicts).run();
            }
        });

        // This item is created without text; aboutToShow fills it in from the selected conflict
        // before each display.
        JMenuItem diff = new JMenuItem();
        diff.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new DirectoryConflictDiffOperation(
                        controller,
                        (DirectoryConflict)getSelectedObject()).run();
            }
        });

        // The order matters because aboutToShow fetches these items by index, resolve at 0 and
        // diff at 1.
        mMenu.add(resolve);
        mMenu.add(diff);
    }

    @Override
    public boolean aboutToShow() {
        // A message row (a string) counts as no selection.
        DirectoryConflict conflict = getSelectedObject() instanceof DirectoryConflict selected ? selected : null;

        // getMenuItemAt is called directly here because enableMenuItem ignores position 0.
        JMenuItem resolve = getMenuItemAt(0);
        resolve.setEnabled(conflict != null);

        JMenuItem diff = getMenuItemAt(1);
        // no diff for conflict type 12
        diff.setVisible(conflict != null &&
                conflict.getConflictType() != 12);
        // Without a conflict, the text stays as set on the previous showing, but the item is
        // hidden then.
        if (conflict != null) {
            diff.setText(DirectoryConflictLocalizationFactory
                    .getDiffContextMenuText(conflict));
        }

        return true;
    }
}
