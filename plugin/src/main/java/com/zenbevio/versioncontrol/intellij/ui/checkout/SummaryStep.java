/*
 * Shows the final clone wizard page, a read-only summary of the repository, branch, label,
 * workspace and checkout path chosen in earlier steps. It holds the repository step's and
 * workspace step's contexts. On each loadData call it reads their suppliers afresh and writes the
 * names into the value labels. $$$setupUI$$$ must run first because it creates every label, which
 * the constructor then decorates with icons. The step publishes no data of its own, since its
 * Context record has no components.
 */
package com.zenbevio.versioncontrol.intellij.ui.checkout;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SummaryStep extends CloneStep<SummaryStep.Context> {
    private JPanel centerPanel;

    /**
     * These value labels get placeholder text from $$$setupUI$$$, and loadData overwrites it with
     * the current selections.
     */
    private JLabel repositoryNameLabel;
    private JLabel workspaceNameLabel;
    private JLabel workspacePathLabel;
    private JLabel branchNameLabel;
    private JLabel labelNameLabel;

    /**
     * These title labels sit in column 1 with fixed text, and the constructor adds an icon to
     * each.
     */
    private JLabel repositoryTitleLabel;
    private JLabel branchTitleLabel;
    private JLabel labelTitleLabel;
    private JLabel workspaceTitleLabel;
    private JLabel pathTitleLabel;

    private final SelectRepositoryStep.Context mRepoStepContext;
    private final SelectWorkspaceStep.Context mWorkspaceStepContext;

    public record Context() {}

    public SummaryStep(SelectRepositoryStep.Context repositoryContext, SelectWorkspaceStep.Context workspaceContext) {
        mRepoStepContext = repositoryContext;
        mWorkspaceStepContext = workspaceContext;

        $$$setupUI$$$();

        // The icons can only be set after $$$setupUI$$$ has created the labels; before that, these
        // fields are null and the calls would throw NullPointerException.
        repositoryTitleLabel.setIcon(IconFactory.RepositoryIcon);
        branchTitleLabel.setIcon(IconFactory.BranchIcon);
        labelTitleLabel.setIcon(IconFactory.LabelIcon);
        workspaceTitleLabel.setIcon(IconFactory.WorkspaceIcon);
        pathTitleLabel.setIcon(IconFactory.FolderIcon);

        centerPanel.addComponentListener(createVisibilityListener());
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public void loadData() {
        // The suppliers are read on every call, so each load reflects the selections that are
        // current in the earlier steps at that moment.
        RepositoryInfo repInfo = mRepoStepContext.repository().get();
        // A missing repository or workspace shows as blank, while a missing branch or label shows
        // "-". For example, when the branch supplier returns null, the Branch row reads "-".
        repositoryNameLabel.setText(repInfo != null ? repInfo.getName() : "");

        BranchInfo brInfo =  mRepoStepContext.branch().get();
        branchNameLabel.setText(brInfo != null ? brInfo.getName() : "-");

        LabelInfo lbInfo =  mRepoStepContext.label().get();
        labelNameLabel.setText(lbInfo != null ? lbInfo.getName() : "-");

        WorkspaceInfo wkInfo = mWorkspaceStepContext.workspace().get();
        workspaceNameLabel.setText(wkInfo != null ? wkInfo.getName() : "");
        // Name and path come from the same WorkspaceInfo, so both are blank together when no
        // workspace is selected.
        workspacePathLabel.setText(wkInfo != null ? wkInfo.getClientPath() : "");
    }

    @Override
    public Context getContext() {
        return null;
    }

    private void $$$setupUI$$$() {
        final JPanel panel1 = new JPanel();
        centerPanel = panel1;
        // The grid has eight rows and four columns with a 10-pixel margin. Row 0 holds the
        // introduction across all columns and row 1 is a spacer. Rows 2 to 6 pair a title in
        // column 1 with its value in column 2, and row 7 holds an empty panel across all columns.
        panel1.setLayout(new GridLayoutManager(8, 4, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        workspaceTitleLabel = label1;
        label1.setText("Workspace:");
        panel1.add(label1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label2 = new JLabel();
        pathTitleLabel = label2;
        label2.setText("Checkout to path:");
        panel1.add(label2, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        repositoryNameLabel = label3;
        label3.setText("Label");
        // Value labels can grow or shrink horizontally so long names and paths fit the dialog
        // width, while the title labels keep a fixed width.
        panel1.add(label3, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label4 = new JLabel();
        workspaceNameLabel = label4;
        label4.setText("Label");
        panel1.add(label4, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label5 = new JLabel();
        workspacePathLabel = label5;
        label5.setText("Label");
        panel1.add(label5, new GridConstraints(6, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label6 = new JLabel();
        branchTitleLabel = label6;
        label6.setText("Branch:");
        panel1.add(label6, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label7 = new JLabel();
        branchNameLabel = label7;
        label7.setText("Label");
        panel1.add(label7, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label8 = new JLabel();
        labelTitleLabel = label8;
        label8.setText("Label:");
        panel1.add(label8, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        labelNameLabel = label9;
        label9.setText("Label");
        panel1.add(label9, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label10 = new JLabel();
        label10.setText("You have selected checkout from Unity Version Control with the following options:");
        panel1.add(label10, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label11 = new JLabel();
        repositoryTitleLabel = label11;
        label11.setText("Repository:");
        panel1.add(label11, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // This panel can grow in both directions, while no label above it can grow vertically, so
        // it is the only cell that can absorb extra height.
        panel1.add(panel2, new GridConstraints(7, 0, 1, 4, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label12 = new JLabel();
        // A single space gives row 1 the height of one line of text, separating the introduction
        // from the first title. label13 does the same in column 0, making that column one space
        // wide and indenting the title column.
        label12.setText(" ");
        panel1.add(label12, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label13 = new JLabel();
        label13.setText(" ");
        panel1.add(label13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
