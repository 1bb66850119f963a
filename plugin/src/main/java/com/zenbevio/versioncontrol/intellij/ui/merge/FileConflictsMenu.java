/*
 * Builds the right-click menu for file conflicts in a merge tree table. One item shows the source,
 * destination and ancestor changesets of the selected FileConflict in an info dialog, and three
 * items open a two-revision diff of the conflict's path. Each listener reads the selection through
 * getSelectedObject() when it is clicked, not when the menu is built. aboutToShow() enables items
 * by their position in mMenu, so the index constants depend on the order of the add calls at the
 * end of the constructor.
 */
package com.zenbevio.versioncontrol.intellij.ui.merge;

import com.codicesoftware.plastic.commontypes.merge.FileConflict;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.operations.DiffTwoRevisionsOperation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class FileConflictsMenu extends ConflictsMenu {
    /**
     * Positions within mMenu: index 1 is the separator added after the contributors item, so the
     * diff items start at 2.
     */
    private static final int VIEW_CONTRIBUTORS = 0;
    private static final int DIFF_WITH_SOURCE = 2;
    private static final int DIFF_WITH_ANCESTOR = 3;
    private static final int DIFF_SOURCE_WITH_ANCESTOR = 4;
    private static final int SHOW_VERSION_TREE = 6;

    /**
     * The project is captured by every listener and passed to the info dialog and to each diff
     * operation.
     */
    public FileConflictsMenu(final Project project, TreeTable table) {
        super(table);

        JMenuItem showMergeContributors = new JMenuItem();
        showMergeContributors.setText(Localization.bind("menu.view.merge.contributors.text"));
        showMergeContributors.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The cast assumes the selection is a FileConflict; aboutToShow() applies the same
                // instanceof test.
                FileConflict itemInfo = (FileConflict) getSelectedObject();
                String mergeContributorsReport = Localization.bind("merge.contributor.source");
                // Each line is a localized label, a space, the changeset and a newline; with a
                // source changeset of 12 the first line reads the label followed by " 12".
                mergeContributorsReport += " " + itemInfo.getSrcChangeset() + "\n";
                mergeContributorsReport += Localization.bind("merge.contributor.destination");
                mergeContributorsReport += " " + itemInfo.getDstChangeset() + "\n";
                mergeContributorsReport += Localization.bind("merge.contributor.ancestor");
                mergeContributorsReport += " " + itemInfo.getBaseChangeset() + "\n";
                Messages.showInfoMessage(project, mergeContributorsReport,
                        Localization.bind("dialog.title.plastic"));
            }
        });

        JMenuItem diffCurrentSource = new JMenuItem();
        diffCurrentSource.setText(Localization.bind("mergecontextmenu.diff.current.with.source.text"));
        diffCurrentSource.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();
                // The destination changeset goes first and the source second, and both revisions
                // are taken at the same conflict path.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(itemInfo.getDstChangeset(),
                        itemInfo.getSrcChangeset(), itemInfo.getPath(), project);
                diffCmd.execute();
            }
        });

        JMenuItem diffCurrentAncestor = new JMenuItem();
        diffCurrentAncestor.setText(Localization.bind("mergecontextmenu.diff.current.with.ancestor.text"));
        diffCurrentAncestor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();
                // Same operation as the item above, with the base changeset in place of the
                // source.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(
                        itemInfo.getDstChangeset(),
                        itemInfo.getBaseChangeset(),
                        itemInfo.getPath(),
                        project);
                diffCmd.execute();
            }
        });

        JMenuItem diffSourceAncestor = new JMenuItem();
        diffSourceAncestor.setText(Localization.bind("mergecontextmenu.diff.source.with.ancestor.text"));
        diffSourceAncestor.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileConflict itemInfo = (FileConflict) getSelectedObject();
                // Source against base; the destination changeset takes no part in this diff.
                DiffTwoRevisionsOperation diffCmd = new DiffTwoRevisionsOperation(
                        itemInfo.getSrcChangeset(),
                        itemInfo.getBaseChangeset(),
                        itemInfo.getPath(),
                        project);
                diffCmd.execute();
            }
        });

        // The add order fixes the positions used by the index constants, so inserting or
        // reordering items shifts which item each constant reaches.
        mMenu.add(showMergeContributors);
        mMenu.addSeparator();
        mMenu.add(diffCurrentSource);
        mMenu.add(diffCurrentAncestor);
        mMenu.add(diffSourceAncestor);
    }

    @Override
    public boolean aboutToShow() {
        Object obj = getSelectedObject();
        if (!(obj instanceof FileConflict)) {
            return false;
        }

        enableMenuItem(VIEW_CONTRIBUTORS, true);

        FileConflict item = (FileConflict) obj;
        // When getType() is 0 only the contributors item stays enabled; any other type enables
        // every diff position.
        if (item.getType() == 0) {
            enableMenuItem(DIFF_WITH_SOURCE, false);
            enableMenuItem(DIFF_WITH_ANCESTOR, false);
            enableMenuItem(DIFF_SOURCE_WITH_ANCESTOR, false);
            enableMenuItem(SHOW_VERSION_TREE, false);
            return true;
        }

        enableMenuItem(DIFF_WITH_SOURCE, true);
        enableMenuItem(DIFF_WITH_ANCESTOR, true);
        enableMenuItem(DIFF_SOURCE_WITH_ANCESTOR, true);
        enableMenuItem(SHOW_VERSION_TREE, true);
        return true;
    }
}
