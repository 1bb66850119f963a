/*
 * Displays the repository the workspace uses and whether it works on a branch, a label or a
 * changeset. It also lets the user pick a branch or label to switch to, create a branch, or edit
 * the selector. init must be called before any button is used, since the handlers read the
 * project, workspace and working info it stores. Branch and label picks are written to the
 * PlasticUpdateConfigurableResult singleton and echoed in read-only browse fields. Creating a
 * branch or saving the selector reloads the working info from the workspace and redraws the
 * labels.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.application.PlasticUpdateConfigurableResult;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the workspace's repository and what it works on (branch, label or changeset). Here the user
 * picks a branch or a label to switch to before the update (kept in PlasticUpdateConfigurableResult
 * for ActionUpdate), creates a branch or edits the selector.
 */
public class WorkspaceWorkingInfoPanel extends JPanel {
    private JLabel repositoryLabel;
    private JLabel workingObjectTitleLabel;
    private JLabel workingObjectLabel;
    private TextFieldWithBrowseButton browseBranches;
    private TextFieldWithBrowseButton browseLabels;
    private JButton buttonCreateBranch;
    private JButton buttonEditSelector;

    private Project mProject;
    private WorkspaceInfo mWorkspaceInfo;
    /**
     * The working info last shown. findWorkingBranch reads its mode and object name, so each
     * refresh replaces it.
     */
    private WorkspaceWorkingInfo mWorkingInfo;

    public WorkspaceWorkingInfoPanel() {
        setupUI();

        // Not editable, so the fields change only through the browse handlers' setText calls.
        browseBranches.setEditable(false);
        browseLabels.setEditable(false);
        browseBranches.addActionListener(e -> selectBranchToSwitch());
        browseLabels.addActionListener(e -> selectLabelToSwitch());
        buttonCreateBranch.addActionListener(e -> createBranch());
        buttonEditSelector.addActionListener(e -> editSelector());
    }

    public void init(Project project, WorkspaceInfo wkInfo, WorkspaceWorkingInfo wkWorkingInfo) {
        mProject = project;
        mWorkspaceInfo = wkInfo;
        // wkWorkingInfo must be non-null, since showWorkingInfo reads it at once.
        showWorkingInfo(wkWorkingInfo);
    }

    private void showWorkingInfo(WorkspaceWorkingInfo wkWorkingInfo) {
        mWorkingInfo = wkWorkingInfo;
        repositoryLabel.setText(wkWorkingInfo.getRepositorySpec());
        workingObjectLabel.setText(wkWorkingInfo.getWorkingObjectName());
        // Working mode 1 is a branch and 2 a label, as in the status bar.
        if (wkWorkingInfo.getWorkingMode() == 1) {
            workingObjectTitleLabel.setText("Branch:");
            workingObjectTitleLabel.setIcon(IconFactory.BranchIcon);
        } else if (wkWorkingInfo.getWorkingMode() == 2) {
            workingObjectTitleLabel.setText("Label:");
            workingObjectTitleLabel.setIcon(IconFactory.LabelIcon);
        } else {
            // Any mode other than 1 or 2 is shown as a changeset.
            workingObjectTitleLabel.setText("Changeset:");
            workingObjectTitleLabel.setIcon(IconFactory.ChangesetIcon);
        }
    }

    /**
     * Both a branch and a label may be picked; ActionUpdate then reports it.
     */
    private void selectBranchToSwitch() {
        BranchInfo branch = selectBranch("Branches on workspace " + mWorkspaceInfo.getName());
        if (branch == null)
            return;

        // Cancelling returns before this point, so an earlier pick stays in both the singleton and
        // the field.
        PlasticUpdateConfigurableResult.getInstance().setBranchInfo(branch);
        browseBranches.setText(branch.getName());
    }

    private void selectLabelToSwitch() {
        LabelSelectorDialog dialog = new LabelSelectorDialog(mProject);
        // The labels are passed as a supplier, so the query runs only when the dialog calls it.
        dialog.setLabels(() -> QueryCommands.GetLabels(mWorkspaceInfo));
        dialog.setTitle("Labels on workspace " + mWorkspaceInfo.getName());
        dialog.show();

        // A null selection after OK is treated like a cancel.
        LabelInfo label = dialog.isOK() ? dialog.getSelectedLabelInfo() : null;
        if (label == null)
            return;

        PlasticUpdateConfigurableResult.getInstance().setLabelInfo(label);
        browseLabels.setText(label.getName());
    }

    private BranchInfo selectBranch(String title) {
        BranchSelectorDialog dialog = new BranchSelectorDialog(mProject);
        dialog.setBranches(() -> QueryCommands.GetBranches(mWorkspaceInfo));
        dialog.setTitle(title);
        dialog.show();

        return dialog.isOK() ? dialog.getSelectedBranchInfo() : null;
    }

    /**
     * The parent is the branch the workspace works on; when it works on none, the user picks one.
     */
    private void createBranch() {
        BranchInfo parentBranch;
        try {
            parentBranch = findWorkingBranch();
        } catch (PlasticException ex) {
            Messages.showErrorDialog(mProject, Localization.bind("error.loading.branches", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
            return;
        }
        // Null here means the workspace is not on a branch, or its working object matched no
        // branch's full name.
        if (parentBranch == null)
            parentBranch = selectBranch("Parent of the new branch");
        // A cancelled pick abandons branch creation.
        if (parentBranch == null)
            return;

        CreateBranchDialog dialog = new CreateBranchDialog(mProject, mWorkspaceInfo, parentBranch);
        dialog.show();
        // The dialog switched the workspace to the new branch.
        if (dialog.isOK())
            refreshWorkingInfo();
    }

    private BranchInfo findWorkingBranch() throws PlasticException {
        // Only working mode 1, a branch, can supply a parent.
        if (mWorkingInfo.getWorkingMode() != 1)
            return null;

        String name = mWorkingInfo.getWorkingObjectName();
        for (BranchInfo branch : QueryCommands.GetBranches(mWorkspaceInfo)) {
            // The working object name must equal a branch's full name exactly; the first match is
            // returned.
            if (name.equals(branch.getFullBranchName()))
                return branch;
        }
        return null;
    }

    private void editSelector() {
        SetSelectorDialog dialog;
        try {
            // The constructor reads the current selector, so a read failure ends here with an
            // error and no dialog.
            dialog = new SetSelectorDialog(mProject, mWorkspaceInfo);
        } catch (PlasticException ex) {
            Messages.showErrorDialog(mProject, ex.getMessage(), Localization.bind("dialog.title.plastic"));
            return;
        }
        dialog.show();
        if (dialog.isOK())
            refreshWorkingInfo();
    }

    private void refreshWorkingInfo() {
        try {
            // On failure, the labels and mWorkingInfo keep their previous values.
            showWorkingInfo(new GetWorkspaceWorkingInfoCommand(mWorkspaceInfo).execute());
        } catch (PlasticException ex) {
            Messages.showErrorDialog(mProject, ex.getMessage(), Localization.bind("dialog.title.plastic"));
        }
    }

    /**
     * Two columns of title and value: repository, working object, branch and label to switch to,
     * then a row of buttons.
     */
    private void setupUI() {
        // Five rows with a title column and a value column.
        setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

        JLabel repositoryTitleLabel = new JLabel("Repository:");
        repositoryTitleLabel.setIcon(IconFactory.RepositoryIcon);
        add(repositoryTitleLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        repositoryLabel = new JLabel();
        add(repositoryLabel, new GridConstraints(0, 1, 1, 1, 8, 1, 3, 0, null, null, null));

        workingObjectTitleLabel = new JLabel();
        add(workingObjectTitleLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        workingObjectLabel = new JLabel();
        add(workingObjectLabel, new GridConstraints(1, 1, 1, 1, 8, 1, 3, 0, null, null, null));

        add(new JLabel("Switch to branch:"), new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        browseBranches = new TextFieldWithBrowseButton();
        add(browseBranches, new GridConstraints(2, 1, 1, 1, 8, 1, 3, 0, null, null, null));

        add(new JLabel("Switch to label:"), new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        browseLabels = new TextFieldWithBrowseButton();
        add(browseLabels, new GridConstraints(3, 1, 1, 1, 8, 1, 3, 0, null, null, null));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonCreateBranch = new JButton("Create branch...");
        buttonPanel.add(buttonCreateBranch);
        buttonEditSelector = new JButton("Edit selector...");
        buttonPanel.add(buttonEditSelector);
        // The button row spans both columns, with the buttons left-aligned and no gaps between
        // them.
        add(buttonPanel, new GridConstraints(4, 0, 1, 2, 8, 1, 3, 0, null, null, null));
    }
}
