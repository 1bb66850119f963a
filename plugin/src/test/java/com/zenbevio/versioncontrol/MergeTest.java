/*
 * Runs the branch and label merge actions end to end, answering every dialog through
 * DialogWrapper's test handler instead of a user. The handler chooses the merge source with
 * selectRow and reads the MergeDialog's tree tables. For the directory conflict it opens the
 * context menu with a synthetic right click and answers the ResolveDirectoryConflictDialog. commit
 * writes files, adds the new ones and checks in the whole workspace, and changedNames lists the
 * pending changes left by a merge.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.core.Progress;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.zenbevio.versioncontrol.ui.MergeDialog;
import com.zenbevio.versioncontrol.ui.ResolveDirectoryConflictDialog;
import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import static com.zenbevio.versioncontrol.PlasticTestHost.find;
import static com.zenbevio.versioncontrol.PlasticTestHost.selectRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MergeTest {
    /** J12: merge a branch that changed a file on both sides, one only on its side and one the workspace deleted. */
    @Test
    void mergeBranchResolvingDirectoryConflict() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = Workspace.get(host.dir.getPath());
            commit(host, wk, "a.txt", "1\n2\n3\n", "b.txt", "b\n", "c.txt", "c\n");
            wk.repo().createBranch("/main", "task", "");
            wk.switchTo("branch", "/main/task");
            commit(host, wk, "a.txt", "one\n2\n3\n", "b.txt", "b task\n", "c.txt", "c task\n");
            wk.switchTo("branch", "/main");
            host.write("a.txt", "1\n2\nthree\n");
            wk.remove(new File(host.dir, "c.txt").getPath());
            // With no names given, commit only checks in the pending edit of a.txt and the removal
            // of c.txt.
            commit(host, wk);

            List<String> messages = PlasticTestHost.recordMessages();
            List<String> fileRows = new ArrayList<>(), dirStatus = new ArrayList<>();
            DialogWrapper.setTestDialogHandler(dialog -> {
                if (dialog instanceof ResolveDirectoryConflictDialog) {
                    // Keeping the source brings c.txt back with the branch's content, as the later
                    // read of c.txt checks.
                    find(dialog.getContentPanel(), AbstractButton.class, b -> b.getText().equals("Keep the change made on the source")).doClick();
                    return DialogWrapper.OK_EXIT_CODE;
                }
                // Any dialog other than the two handled here is taken as the source chooser,
                // answered by selecting the "/main/task" row.
                if (!(dialog instanceof MergeDialog))
                    return selectRow(dialog, "/main/task");
                // The first TreeTable found is taken as the file list and the other as the
                // directory conflicts, so this depends on the order in which find walks the panel.
                TreeTable files = find(dialog.getContentPanel(), TreeTable.class, t -> true);
                TreeTable dirs = find(dialog.getContentPanel(), TreeTable.class, t -> t != files);
                for (int row = 0; row < files.getRowCount(); row++)
                    fileRows.add(files.getValueAt(row, 0) + " | " + files.getValueAt(row, 1));
                // The resolve item of the directory conflicts' context menu, as a right click opens it.
                JFrame frame = new JFrame();
                frame.add(dialog.getContentPanel());
                frame.pack();
                frame.setVisible(true);
                dirs.setRowSelectionInterval(0, 0);
                // A press with popupTrigger set and button 3 at (5, 5) hits the row selected just
                // before, so the menu acts on the first conflict.
                dirs.dispatchEvent(new MouseEvent(dirs, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
                // The open popup is taken from the first element of the menu selection path, and
                // the selection path is cleared after the click so the menu does not stay open.
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                find(menu, AbstractButton.class, b -> b.getText().equals("Resolve Conflict...")).doClick();
                MenuSelectionManager.defaultManager().clearSelectedPath();
                // Status and resolution are read from columns 3 and 2 after the resolve dialog
                // returned, giving "Solved Keep source".
                dirStatus.add(dirs.getValueAt(0, 3) + " " + dirs.getValueAt(0, 2));
                frame.dispose();
                return DialogWrapper.OK_EXIT_CODE;
            });
            assertTrue(host.runAction("Zenbevio.Vcs.MergeBranch"));

            String a = new File(host.dir, "a.txt").getPath(), b = new File(host.dir, "b.txt").getPath();
            // Each group header row comes before its file row and has an empty second column.
            assertEquals(List.of("Files modified on the source (1) | ", b + " | Changed only on the source: the merge applies them.",
                    "Files modified on source and destination (1) | ", a + " | Changed on both sides: their contents must be merged."), fileRows);
            assertEquals(List.of("Solved Keep source"), dirStatus);
            assertEquals(List.of(), messages);
            // a.txt combines the source's first line with the destination's last line.
            assertEquals("one\n2\nthree\n", host.read("a.txt"));
            assertEquals("b task\n", host.read("b.txt"));
            assertEquals("c task\n", host.read("c.txt"));
            // All three files are left as pending changes; the merge does not check them in.
            assertEquals(List.of("a.txt", "b.txt", "c.txt"), changedNames(host));
        }
    }

    /** A label with nothing new offers no merge; pending changes refuse the merge with an error. */
    @Test
    void mergeLabelWithNothingToMergeOrPendingChanges() throws Exception {
        try (PlasticTestHost host = new PlasticTestHost()) {
            Workspace wk = Workspace.get(host.dir.getPath());
            commit(host, wk, "a.txt", "1\n");
            // The label marks /main's head changeset, which the workspace already has, so nothing
            // is new to merge.
            wk.repo().createLabel("BL1", wk.repo().branch("/main").headCs, "");
            List<String> shown = PlasticTestHost.recordMessages();
            DialogWrapper.setTestDialogHandler(dialog -> {
                if (!(dialog instanceof MergeDialog))
                    return selectRow(dialog, "BL1");
                // The dialog's "Nothing..." label text and whether OK is enabled are recorded
                // together; cancelling then ends the action.
                shown.add(find(dialog.getContentPanel(), JLabel.class, l -> l.getText().startsWith("Nothing")).getText() + " " + dialog.isOKActionEnabled());
                return DialogWrapper.CANCEL_EXIT_CODE;
            });
            assertTrue(host.runAction("Zenbevio.Vcs.MergeLabel"));
            assertEquals(List.of("Nothing to merge. false"), shown);

            shown.clear();
            // The local edit makes the merge refuse. The error lands in the same recorded list and
            // a.txt is left as written.
            host.write("a.txt", "2\n");
            assertTrue(host.runAction("Zenbevio.Vcs.MergeLabel"));
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).contains("pending changes"), shown.get(0));
            assertEquals("2\n", host.read("a.txt"));
        }
    }

    /**
     * Names and texts alternate in pairs, and each file is added only if it did not exist before.
     */
    private static void commit(PlasticTestHost host, Workspace wk, String... namesAndTexts) throws Exception {
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            // The existence check must come before write, which creates the file.
            boolean isNew = !new File(host.dir, namesAndTexts[i]).exists();
            host.write(namesAndTexts[i], namesAndTexts[i + 1]);
            if (isNew)
                wk.add(new File(host.dir, namesAndTexts[i]).getPath(), false);
        }
        wk.checkin(Collections.singletonList(host.dir), "", new Progress(null, true));
    }

    private static List<String> changedNames(PlasticTestHost host) throws Exception {
        // The before revision stands in when a change has no after revision, as for a deletion.
        return host.changes().stream().map(c -> (c.getAfterRevision() != null ? c.getAfterRevision() : c.getBeforeRevision()).getFile().getName())
                .sorted().collect(Collectors.toList());
    }
}
