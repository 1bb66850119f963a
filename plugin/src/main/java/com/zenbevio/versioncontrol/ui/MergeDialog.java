/*
 * Presents the result the merge controller computed as two tree tables, one of files and one of
 * directory conflicts, lets the user choose how conflicts between contributors are handled, and
 * runs the merge on OK. The controller supplies both the result and the merge options. The dialog
 * writes the chosen contributor index into those options just before calling merge. A storer of
 * solved directory conflicts is handed to that table's model, its columns and its context menu.
 * After a merge the IDE's file view is refreshed, and any files still holding conflict marks are
 * listed in a warning.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.codicesoftware.plastic.commontypes.merge.MergeResult;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.application.merge.MergeController;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.merge.DirConflictsMenu;
import com.zenbevio.versioncontrol.intellij.ui.merge.DirConflictsModelBuilder;
import com.zenbevio.versioncontrol.intellij.ui.merge.FileConflictsMenu;
import com.zenbevio.versioncontrol.intellij.ui.merge.FileConflictsModelBuilder;
import com.zenbevio.versioncontrol.intellij.ui.merge.MergeOptions;
import com.zenbevio.versioncontrol.intellij.ui.merge.SolvedConflictsStorer;
import com.zenbevio.versioncontrol.ui.merge.actions.ActionsToResolveInfo;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Shows what merging the controller's source into the workspace brings (files, and directory
 * conflicts to resolve from their context menu) and runs the merge on OK.
 */
public class MergeDialog extends DialogWrapper {
    private JPanel centerPanel;
    private TreeTable fileConflicts;
    private TreeTable dirConflicts;
    /**
     * Each button's array index is the value read from and written to the merge options'
     * contributors.
     */
    private JRadioButton[] contributorButtons = new JRadioButton[3];

    private Project mProject;
    private MergeController mController;
    /**
     * The override refers to dirConflicts, which setupUI assigns during construction, so it must
     * not be called before the constructor has run setupUI.
     */
    private SolvedConflictsStorer mSolvedConflicts = new SolvedConflictsStorer() {
        // The conflicts table shows the new resolution at once.
        @Override
        public void addSolvedConflict(DirectoryConflict conflict, ActionsToResolveInfo resolveInfo) {
            super.addSolvedConflict(conflict, resolveInfo);
            dirConflicts.repaint();
        }
    };

    public MergeDialog(Project project, MergeController controller) {
        super(project, false);
        mProject = project;
        mController = controller;
        // setupUI must run before init(), because init() asks createCenterPanel() for centerPanel.
        // mController is set first because setupUI and createNorthPanel read it.
        setupUI();
        super.init();

        setTitle(Localization.bind("merge.title"));
        setOKButtonText("Merge");

        new FileConflictsMenu(project, fileConflicts);
        new DirConflictsMenu(dirConflicts, controller, mSolvedConflicts);

        // Nothing to merge: merge.noresults is shown and the merge button is disabled.
        MergeResult result = controller.getMergeResult();
        setOKActionEnabled(result != null && !result.isEmpty());
    }

    protected JComponent createNorthPanel() {
        MergeResult result = mController.getMergeResult();
        // A null or empty result puts the no-results label above the tables; otherwise no north
        // panel is shown.
        return result == null || result.isEmpty() ? new JLabel(Localization.bind("merge.noresults")) : null;
    }

    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * Applies the merge with the chosen contributors; an error keeps the dialog open.
     */
    @Override
    protected void doOKAction() {
        MergeOptions options = mController.getMergeOptions();
        // The ButtonGroup allows at most one selected button, so at most one index is written. If
        // none is selected, the options keep their previous value.
        for (int i = 0; i < contributorButtons.length; i++) {
            if (contributorButtons[i].isSelected())
                options.setContributors(i);
        }

        File[] unresolved;
        try {
            // Returns the files that still need manual resolution; an empty array means nothing
            // was left unresolved.
            unresolved = mController.merge();
        } catch (IOException e) {
            Messages.showErrorDialog(mProject, e.getMessage(), Localization.bind("merge.title"));
            return;
        }
        // The argument false makes the virtual file system refresh synchronous, so the IDE sees
        // the merged files before the warning and close.
        VirtualFileManager.getInstance().refreshWithoutFileWatcher(false);

        if (unresolved.length > 0) {
            StringBuilder files = new StringBuilder();
            // Each path goes on its own line: for unresolved a/x.txt and b/y.txt the message ends
            // with a newline, a/x.txt, a newline and b/y.txt.
            for (File file : unresolved)
                files.append("\n").append(file.getPath());
            Messages.showWarningDialog(mProject,
                    "These files were changed on both sides and keep conflict marks to solve by hand:" + files,
                    Localization.bind("merge.title"));
        }
        // The dialog closes only after a merge that did not throw, whether or not files were left
        // unresolved.
        super.doOKAction();
    }

    // Builds the layout: the files tree, the directory conflicts tree and the contributors to keep
    private void setupUI() {
        centerPanel = new JPanel();
        // Five rows: files label, files table, directory conflicts label, directory conflicts
        // table, and the contributor buttons.
        centerPanel.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));

        fileConflicts = new TreeTable(new ListTreeTableModelOnColumns(
                FileConflictsModelBuilder.create(mController), FileConflictsModelBuilder.createColumns(mController)));
        dirConflicts = new TreeTable(new ListTreeTableModelOnColumns(
                DirConflictsModelBuilder.create(mController, mSolvedConflicts),
                DirConflictsModelBuilder.createColumns(mSolvedConflicts)));

        centerPanel.add(new JLabel("Files"), new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        // The two tables sit in scroll panes with preferred sizes of 600 by 200 and 600 by 120
        // pixels.
        centerPanel.add(new JScrollPane(fileConflicts), new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, null,
                new Dimension(600, 200), null));
        centerPanel.add(new JLabel("Directory conflicts"), new GridConstraints(2, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        centerPanel.add(new JScrollPane(dirConflicts), new GridConstraints(3, 0, 1, 1, 0, 3, 7, 7, null,
                new Dimension(600, 120), null));

        JPanel contributors = new JPanel();
        contributors.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        String[] texts = {"Merge changes from both contributors", "Keep destination on conflicts", "Keep source on conflicts"};
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < contributorButtons.length; i++) {
            // The button whose index equals the options' current contributors value starts
            // selected.
            contributorButtons[i] = new JRadioButton(texts[i], i == mController.getMergeOptions().getContributors());
            group.add(contributorButtons[i]);
            contributors.add(contributorButtons[i], new GridConstraints(0, i, 1, 1, 0, 1, 3, 0, null, null, null));
        }
        centerPanel.add(contributors, new GridConstraints(4, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    }
}
