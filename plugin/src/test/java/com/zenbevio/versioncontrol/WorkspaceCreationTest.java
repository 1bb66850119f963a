/*
 * Covers creating a workspace for the project and cloning through the checkout provider's wizard.
 * Messages are recorded before each test builds its host, so texts raised while the project opens
 * are caught too, and tearDown closes that host. Dialog answers come from the DialogWrapper test
 * handler, which is called again while a dialog refuses OK, so a counter can walk one dialog
 * through each validation error. Wizard steps run through onSwingThread, which waits for
 * background work before the assertions read tables or messages.
 */
package com.zenbevio.versioncontrol;

import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.Workspace;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.FilteredTable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.zenbevio.versioncontrol.PlasticTestHost.checkin;
import static com.zenbevio.versioncontrol.PlasticTestHost.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J13 and J21: the create-workspace action by its id, and the checkout-from-VCS wizard of the
 * registered checkout provider; dialogs and messages answered by handlers.
 */
class WorkspaceCreationTest {
    private static final String CREATE_WORKSPACE = "Zenbevio.Vcs.CreateWorkspace";

    /**
     * Made inside each test, with or without a workspace; tearDown expects one to exist.
     */
    private PlasticTestHost host;
    private List<String> messages;

    @BeforeEach
    void setUp() {
        // The host's constructor keeps an existing handler, so this recorder stays in force.
        messages = PlasticTestHost.recordMessages();
    }

    @AfterEach
    void tearDown() throws Exception {
        host.close();
    }

    @Test
    void createsTheProjectsWorkspaceAndEnablesTheVcs() throws Exception {
        host = new PlasticTestHost(false);
        // J1: a project folder in no workspace leaves the VCS disabled, with the code's message.
        assertFalse(PlasticVcs.getInstance(host.project).isEnabled());
        // Opening the project raised exactly one message.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("The project is not inside a workspace."), messages.get(0));
        messages.clear();
        // The dialog comes filled with the project's name and folder and the first repository.
        DialogWrapper.setTestDialogHandler(d -> DialogWrapper.OK_EXIT_CODE);

        assertTrue(host.runAction(CREATE_WORKSPACE));

        // The OK answer leaves the prefilled values, and the only message is the can.start.work
        // text.
        assertEquals(List.of(Localization.bind("can.start.work")), messages);
        assertTrue(PlasticVcs.getInstance(host.project).isEnabled());
        WorkspaceInfo[] workspaces = QueryCommands.GetLocalWorkspaces();
        assertEquals(1, workspaces.length);
        // The workspace takes the name of the project folder, "project".
        assertEquals("project", workspaces[0].getName());
        assertEquals(host.dir.getPath(), workspaces[0].getClientPath());
        // Disabled now that the project is in a workspace, so runAction returns false.
        assertFalse(host.runAction(CREATE_WORKSPACE));
    }

    @Test
    void createWorkspaceDialogStaysOpenUntilNameFolderAndRepositoryFit() throws Exception {
        host = new PlasticTestHost(false);
        messages.clear();
        // Folder a does not exist under root, so b has a missing parent.
        File missingParent = new File(host.root, "a/b");
        File outside = new File(host.root, "outside");
        int[] attempt = {0};
        // Each OK that fails validation calls the handler again, and attempt picks the next input:
        // empty name, empty path, no repository, a folder with a missing parent, then a missing
        // folder.
        DialogWrapper.setTestDialogHandler(d -> {
            List<JTextField> fields = findAll(d.getContentPanel(), JTextField.class);
            JComboBox<?> repositories = findAll(d.getContentPanel(), JComboBox.class).get(0);
            switch (attempt[0]++) {
                case 0 -> fields.get(0).setText("");
                case 1 -> { fields.get(0).setText("wk"); fields.get(1).setText(""); }
                case 2 -> { fields.get(1).setText(host.dir.getPath()); repositories.setSelectedIndex(-1); }
                // Restores the repository and tries a folder whose parent is missing; the create
                // question is answered OK and is followed by the select.create.dir error.
                case 3 -> { repositories.setSelectedIndex(0); fields.get(1).setText(missingParent.getPath()); }
                default -> fields.get(1).setText(outside.getPath());
            }
            return DialogWrapper.OK_EXIT_CODE;
        });

        assertTrue(host.runAction(CREATE_WORKSPACE));

        assertEquals(List.of(Localization.bind("create.wk.dialog.validate.name.error"),
                Localization.bind("create.wk.dialog.validate.path.error"),
                Localization.bind("create.wk.dialog.validate.repo.error"),
                "The directory " + missingParent + " does not exist. Do you want to create it now?",
                Localization.bind("create.wk.dialog.select.create.dir.error"),
                "The directory " + outside + " does not exist. Do you want to create it now?",
                Localization.bind("create.wk.dialog.message")), messages);
        assertTrue(outside.isDirectory());
        // Even after the final message no workspace exists, and the VCS stays disabled.
        assertEquals(0, QueryCommands.GetLocalWorkspaces().length);
        assertFalse(PlasticVcs.getInstance(host.project).isEnabled());
    }

    @Test
    void wizardChecksOutABranchIntoAWorkspaceMadeWithPlus() throws Exception {
        host = new PlasticTestHost();
        Workspace workspace = Workspace.get(host.dir.getPath());
        checkin(workspace, "a.txt", "main");
        workspace.repo().createBranch("/main", "task", "");
        workspace.switchTo("branch", "/main/task");
        checkin(workspace, "a.txt", "task");
        File cloneDir = new File(host.root, "clone");
        cloneDir.mkdirs();
        // Answers the create-workspace dialog opened from inside the wizard with the name clone
        // and the empty clone folder.
        DialogWrapper.setTestDialogHandler(d -> {
            List<JTextField> fields = findAll(d.getContentPanel(), JTextField.class);
            fields.get(0).setText("clone");
            fields.get(1).setText(cloneDir.getPath());
            return DialogWrapper.OK_EXIT_CODE;
        });
        // Uses the first registered provider, which this setup expects to be the plug-in's.
        CheckoutProvider provider = CheckoutProvider.EXTENSION_POINT_NAME.getExtensionList().get(0);
        // Receives each OK-enabled value the wizard reports; only the last one is checked.
        List<Boolean> okEnabled = new ArrayList<>();
        List<Object> heard = new ArrayList<>();
        CheckoutProvider.Listener listener = new CheckoutProvider.Listener() {
            @Override
            public void directoryCheckedOut(File directory, VcsKey vcs) {
                heard.add(directory);
                heard.add(vcs);
            }

            @Override
            public void checkoutCompleted() {
                heard.add("completed");
            }
        };
        VcsCloneComponent[] wizard = new VcsCloneComponent[1];
        JComponent[] view = new JComponent[1];
        onSwingThread(() -> {
            wizard[0] = provider.buildVcsCloneComponent(host.project, ModalityState.defaultModalityState(), okEnabled::add);
            view[0] = wizard[0].getView();
        });
        // Tables: repositories, branches, labels, workspaces.
        List<JTable> tables = findAll(view[0], JTable.class);
        JButton next = findAll(view[0], JButton.class).stream()
                .filter(b -> Localization.bind("button.text.next").equals(b.getText())).findFirst().get();
        messages.clear();

        onSwingThread(() -> {
            tables.get(0).clearSelection();
            next.doClick();
        });
        // Both errors come in one message, each line ending in a newline.
        assertEquals(List.of(Localization.bind("error.no.repo.selected") + "\n" + Localization.bind("error.no.vcstarget.selected") + "\n"), messages);
        messages.clear();

        onSwingThread(() -> {
            tables.get(0).setRowSelectionInterval(0, 0);
            // Picks the branch row whose first column ends with task, so the clone follows
            // /main/task.
            for (int row = 0; row < tables.get(1).getRowCount(); row++)
                if (tables.get(1).getValueAt(row, 0).toString().endsWith("task"))
                    tables.get(1).setRowSelectionInterval(row, row);
            next.doClick();
        });
        // Shown, the workspace step lists the existing workspaces.
        assertEquals("wk", tables.get(3).getValueAt(0, 0));
        onSwingThread(() -> {
            // The first button of the fourth filtered table, the workspaces one, opens the
            // create-workspace dialog answered above.
            findAll(findAll(view[0], FilteredTable.class).get(3), JButton.class).get(0).doClick();
            next.doClick();
        });
        assertEquals(Boolean.TRUE, okEnabled.get(okEnabled.size() - 1));
        onSwingThread(() -> wizard[0].doClone(listener));

        assertEquals(List.of(), messages);
        // The listener heard the clone folder, the plug-in's VcsKey and completion, in that order.
        assertEquals(List.of(cloneDir, PlasticVcs.getKey(), "completed"), heard);
        assertEquals("task", Files.readString(new File(cloneDir, "a.txt").toPath()));
        // The clone's workspace works on the branch picked in the wizard.
        assertEquals("/main/task", Workspace.get(cloneDir.getPath()).workingInfo().getWorkingObjectName());
    }

    /** Runs on the Swing thread as the IDE does, then waits for what it started. */
    private void onSwingThread(Runnable runnable) throws InterruptedException {
        ApplicationManager.getApplication().invokeAndWait(runnable);
        // Waits so that the assertions see the state after any work the runnable started.
        host.waitForTasks();
    }
}
