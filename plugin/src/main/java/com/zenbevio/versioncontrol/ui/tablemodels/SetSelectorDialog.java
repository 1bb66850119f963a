/*
 * IntelliJ dialog that loads a workspace's selector rules into a text area, lets the user edit
 * them and, on OK, writes them back and optionally updates the workspace. The constructor builds
 * the form, initialises the dialog and fetches the current rules, so a failing fetch throws out of
 * the constructor. setEditable switches between read-only viewing and editing, and doOKAction
 * checks that state to decide whether anything is saved.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commands.GetWorkspaceSelectorCommand;
import com.codicesoftware.plastic.commands.SetWorkspaceSelectorCommand;
import com.codicesoftware.plastic.commands.UpdateCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.awt.Container;
import java.awt.Insets;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SetSelectorDialog extends DialogWrapper {
    private JTextArea textArea;
    private JCheckBox updateWorkspaceCheckBox;
    private JPanel centerPanel;
    private WorkspaceInfo mWorkspaceInfo;

    public SetSelectorDialog(Project project, WorkspaceInfo workspaceInfo) throws PlasticException {
        super(project, false);

        // The form must exist before init(), since init() asks createCenterPanel for centerPanel;
        // reversing these calls would hand the dialog a null panel.
        $$$setupUI$$$();
        super.init();

        assert workspaceInfo != null;
        mWorkspaceInfo = workspaceInfo;
        setTitle("Editor selector");

        // Runs after mWorkspaceInfo is set because the command is built from it.
        loadSelector();

        // Updating is on by default; setEditable(false) later clears and disables it.
        updateWorkspaceCheckBox.setSelected(true);
    }

    private void loadSelector() throws PlasticException {
        GetWorkspaceSelectorCommand cmd = new GetWorkspaceSelectorCommand(mWorkspaceInfo);
        textArea.setText(cmd.execute());
    }

    /**
     * A read-only dialog can neither save rules nor update, so the checkbox is unticked as well as
     * disabled.
     */
    public void setEditable(boolean isEditable) {
        textArea.setEditable(isEditable);
        updateWorkspaceCheckBox.setEnabled(isEditable);
        if (!isEditable)
            updateWorkspaceCheckBox.setSelected(false);
    }

    @Override
    public void doOKAction() {
        // Not editable means view only: OK just closes without running any command.
        if (!textArea.isEditable()) {
            super.doOKAction();
            return;
        }

        SetWorkspaceSelectorCommand cmd = new SetWorkspaceSelectorCommand(mWorkspaceInfo, textArea.getText());

        try {
            cmd.execute();
            // The workspace is updated to the new rules when the box is ticked.
            if (updateWorkspaceCheckBox.isSelected())
                new UpdateCommand(new File[]{new File(mWorkspaceInfo.getClientPath())}, null).execute();
        } catch (PlasticException ex) {
            // On failure the error is shown and the dialog stays open with the edited text kept
            // for another try; if the set succeeded but the update failed, the new rules are
            // already stored.
            Messages.showErrorDialog("Error setting selector: " + ex.getMessage(), Localization.bind("dialog.title.plastic"));
            return;
        }
        super.doOKAction();
    }

    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        // Three rows in one column: the prompt label, the scrolling text area, and a bottom row
        // holding the checkbox.
        centerPanel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        label1.setText("Change your workspace rules:");
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        // Only this row wants to grow, so extra dialog space goes to the text area.
        centerPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        textArea = new JTextArea();
        scrollPane1.setViewportView(textArea);
        final Container panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        centerPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        updateWorkspaceCheckBox = new JCheckBox();
        updateWorkspaceCheckBox.setSelected(false);
        updateWorkspaceCheckBox.setText("Update workspace after change selector");
        panel1.add(updateWorkspaceCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        // The growing spacer takes the second cell and keeps the checkbox against the left edge.
        panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
