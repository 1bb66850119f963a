/*
 * Drives the update action and the dialogs it opens without real windows: the DialogWrapper test
 * handler looks up each dialog's class in answers, and any class not listed is cancelled. A second
 * workspace, other, on the same repository checks in content and makes labels and branches that
 * the project's workspace must then pick up. update registers the answer for the update dialog and
 * runs the action on the project folder. Buttons pressed inside that answer open nested dialogs
 * that are answered from the same map, so their answers must be in place before the click. Results
 * are read from files on disk, from recorded messages, and from the workspace's working mode and
 * object name.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.Server;
import com.codicesoftware.plastic.core.Workspace;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.zenbevio.versioncontrol.ui.BranchSelectorDialog;
import com.zenbevio.versioncontrol.ui.ChangesetSelectorDialog;
import com.zenbevio.versioncontrol.ui.CreateBranchDialog;
import com.zenbevio.versioncontrol.ui.DateChooserDialog;
import com.zenbevio.versioncontrol.ui.LabelSelectorDialog;
import com.zenbevio.versioncontrol.ui.SetSelectorDialog;
import com.zenbevio.versioncontrol.ui.WorkspaceUpdateDialog;
import com.zenbevio.versioncontrol.ui.WorkspaceWorkingInfoPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.zenbevio.versioncontrol.PlasticTestHost.checkin;
import static com.zenbevio.versioncontrol.PlasticTestHost.findAll;
import static com.zenbevio.versioncontrol.PlasticTestHost.selectRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J11, J14, J15, J16: the update action by its id, its dialog and the dialogs it opens, answered
 * by handlers. Another workspace of the same repository checks in what the project brings in.
 */
class UpdateAndBranchTest {
    private static final String UPDATE = "Zenbevio.Vcs.Update";

    private PlasticTestHost host;
    private Workspace other;
    /**
     * Keyed by the exact runtime class from getClass, so a subclass of a listed dialog falls
     * through to CANCEL.
     */
    private final Map<Class<?>, ToIntFunction<DialogWrapper>> answers = new HashMap<>();
    private List<String> messages;

    @BeforeEach
    void setUp() throws Exception {
        host = new PlasticTestHost();
        // A sibling of the project folder under the host's root, outside the project's workspace.
        other = Workspace.create("other", new File(host.root, "other"), PlasticTestHost.REPOSITORY);
        // a.txt exists only in the repository until an update brings it into the project.
        checkin(other, "a.txt", "one");
        // Installed after the host exists; the host's close sets the handler back to null.
        DialogWrapper.setTestDialogHandler(d -> answers.getOrDefault(d.getClass(), x -> DialogWrapper.CANCEL_EXIT_CODE).applyAsInt(d));
        messages = PlasticTestHost.recordMessages();
    }

    @AfterEach
    void tearDown() throws Exception {
        host.close();
    }

    @Test
    void updateRevertsUnchangedAndBringsInWhatAnotherWorkspaceCheckedIn() throws Exception {
        // The first update brings in a.txt as "one"; the second update below only answers OK, so
        // it relies on the check box ticked here being kept.
        update(d -> {
            findAll(d.getContentPanel(), JCheckBox.class).get(0).setSelected(true);
            return DialogWrapper.OK_EXIT_CODE;
        });
        Workspace.get(host.dir.getPath()).checkout(new File(host.dir, "a.txt").getPath());
        checkin(other, "a.txt", "two");
        checkin(other, "b.txt", "new");

        update(d -> DialogWrapper.OK_EXIT_CODE);

        // The unchanged checkout was reverted first, so a.txt was updated too.
        assertEquals("two", host.read("a.txt"));
        assertEquals("new", host.read("b.txt"));
        assertEquals(List.of(), messages);
    }

    @Test
    void switchesToTheBranchOrLabelPickedInTheUpdateDialog() throws Exception {
        // L1 marks the changeset in which a.txt is "one", before the branch is made.
        Server.getRepository(PlasticTestHost.REPOSITORY).createLabel("L1", other.targetChangeset(), "");
        other.repo().createBranch("/main", "task", "");
        other.switchTo("branch", "/main/task");
        checkin(other, "a.txt", "task");

        // The branch switch reads back as mode 1 and the label switch below as mode 2.
        update(d -> switchTo(d, "/main/task", null));
        assertEquals("task", host.read("a.txt"));
        assertWorkingOn(1, "/main/task");

        update(d -> switchTo(d, null, "L1"));
        assertEquals("one", host.read("a.txt"));
        assertWorkingOn(2, "L1");

        // With both a branch and a label picked, the dialog reports one message and the workspace
        // stays on L1.
        update(d -> switchTo(d, "/main/task", "L1"));
        assertEquals(List.of("Select either a branch or a label to switch to, not both."), messages);
        assertWorkingOn(2, "L1");
    }

    @Test
    void createsBranchesFromAChangesetByDateALabelAndTheLastChangesetAndSwitchesToEach() throws Exception {
        Server.getRepository(PlasticTestHost.REPOSITORY).createLabel("L1", other.targetChangeset(), "");
        checkin(other, "a.txt", "two");
        // The changeset number is kept as a string to match the selector row and, later, the
        // branch's baseCs.
        String secondChangeset = String.valueOf(other.targetChangeset());
        checkin(other, "a.txt", "three");
        List<String> bases = new ArrayList<>(List.of("changeset", "label", "last"));
        answers.put(CreateBranchDialog.class, d -> {
            JTextField name = findAll(d.getContentPanel(), JTextField.class).get(0);
            // The first opening returns OK with an empty name before any message exists; that
            // attempt raises the name message, and each later call takes the next base.
            if (name.getText().isEmpty() && messages.isEmpty())
                return DialogWrapper.OK_EXIT_CODE;
            String base = bases.remove(0);
            name.setText("from" + base);
            List<ComponentWithBrowseButton> browse = findAll(d.getContentPanel(), ComponentWithBrowseButton.class);
            // Browse button 0 opens the label selector and button 1 the changeset selector; the
            // last base uses neither.
            if (!base.equals("last"))
                browse.get(base.equals("label") ? 0 : 1).getButton().doClick();
            return DialogWrapper.OK_EXIT_CODE;
        });
        answers.put(LabelSelectorDialog.class, d -> selectRow(d, "L1"));
        answers.put(ChangesetSelectorDialog.class, d -> {
            // The selector's own browse button opens the date chooser, answered below, before the
            // row is picked.
            findAll(d.getContentPanel(), ComponentWithBrowseButton.class).get(0).getButton().doClick();
            return selectRow(d, secondChangeset);
        });
        answers.put(DateChooserDialog.class, d -> {
            // One day back: 86,400,000 ms = 24 × 60 × 60 × 1000.
            findAll(d.getContentPanel(), JSpinner.class).get(0).setValue(new Date(System.currentTimeMillis() - 86_400_000L));
            return DialogWrapper.OK_EXIT_CODE;
        });
        String[] shown = new String[1];
        update(d -> {
            for (int i = 0; i < 3; i++)
                button(d, "Create branch...").doClick();
            List<JLabel> labels = findAll(findAll(d.getContentPanel(), WorkspaceWorkingInfoPanel.class).get(0), JLabel.class);
            // The fourth label of the working info panel, which should show the branch the
            // workspace ended on.
            shown[0] = labels.get(3).getText();
            return DialogWrapper.OK_EXIT_CODE;
        });

        // The first attempt had no name: the dialog stayed open with its own message.
        assertEquals(List.of("Please, type a branch name"), messages);
        assertEquals(List.of(), bases);
        String last = "/main/fromchangeset/fromlabel/fromlast";
        assertNotNull(other.repo().branch(last));
        assertWorkingOn(1, last);
        assertEquals(last, shown[0]);
        // Each branch starts from its base: the changeset picked, then the label, then the last changeset.
        assertEquals(secondChangeset, String.valueOf(other.repo().branch("/main/fromchangeset").baseCs));
        // fromlast descends from fromlabel, which starts at L1, so a.txt still reads "one".
        assertEquals("one", host.read("a.txt"));
    }

    @Test
    void readsAndChangesTheSelector() throws Exception {
        Server.getRepository(PlasticTestHost.REPOSITORY).createLabel("L1", other.targetChangeset(), "");
        checkin(other, "a.txt", "two");
        String[] read = new String[1];
        // Called again each time the dialog refuses OK; read keeps the first text seen, the
        // workspace's current rules.
        answers.put(SetSelectorDialog.class, d -> {
            JTextArea rules = findAll(d.getContentPanel(), JTextArea.class).get(0);
            if (read[0] == null)
                read[0] = rules.getText();
            // First a selector that names nothing, which the library refuses and the dialog reports.
            rules.setText(messages.isEmpty() ? "repository \"repo\"" : read[0].replace("branch \"/main\"", "label \"L1\""));
            return DialogWrapper.OK_EXIT_CODE;
        });
        // The update dialog itself is cancelled, yet the selector edit has already taken effect.
        update(d -> {
            button(d, "Edit selector...").doClick();
            return DialogWrapper.CANCEL_EXIT_CODE;
        });

        assertTrue(read[0].contains("branch \"/main\""), read[0]);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("Error setting selector: "), messages.get(0));
        assertWorkingOn(2, "L1");
        assertEquals("one", host.read("a.txt"));
    }

    /** Runs the update action on the project folder, the update dialog answered by handler. */
    private void update(ToIntFunction<DialogWrapper> handler) throws Exception {
        // Replaces the answer left by any earlier update call in the same test.
        answers.put(WorkspaceUpdateDialog.class, handler);
        assertTrue(host.runAction(UPDATE, host.file("")));
    }

    /** In the update dialog: picks the branch and/or label to switch to through their selectors. */
    private int switchTo(DialogWrapper dialog, String branch, String label) {
        // Registered before the clicks because each browse button opens its selector at once; a
        // null name is only used if that selector opens.
        answers.put(BranchSelectorDialog.class, d -> selectRow(d, branch));
        answers.put(LabelSelectorDialog.class, d -> selectRow(d, label));
        // Browse button 0 is the branch field and button 1 the label field.
        List<ComponentWithBrowseButton> browse = findAll(dialog.getContentPanel(), ComponentWithBrowseButton.class);
        if (branch != null)
            browse.get(0).getButton().doClick();
        if (label != null)
            browse.get(1).getButton().doClick();
        return DialogWrapper.OK_EXIT_CODE;
    }

    private static AbstractButton button(DialogWrapper dialog, String text) {
        // orElseThrow fails the test when no button has that text.
        return findAll(dialog.getContentPanel(), AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private void assertWorkingOn(int mode, String name) throws Exception {
        WorkspaceWorkingInfo info = Workspace.get(host.dir.getPath()).workingInfo();
        // Mode and name are compared as one string, so a failure shows both.
        assertEquals(mode + " " + name, info.getWorkingMode() + " " + info.getWorkingObjectName());
    }
}
