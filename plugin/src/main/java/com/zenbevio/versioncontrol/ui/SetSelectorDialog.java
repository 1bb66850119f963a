/*
 * Shows a workspace's selector text in a dialog and, on OK, writes the edited text back to the
 * workspace, optionally running an update of the workspace's client path afterwards. The
 * constructor builds the form, lets the DialogWrapper pick up centerPanel, then fills the text
 * area from the workspace. A caller can call setEditable(false) to turn the dialog into a
 * read-only viewer. In that case OK only closes it and nothing is written.
 */
package com.zenbevio.versioncontrol.ui;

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
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Set Selector dialog
 */
public class SetSelectorDialog extends DialogWrapper {
    /**
     * Holds the selector text. Its editable flag is what doOKAction checks to decide whether
     * anything is written.
     */
    private JTextArea textArea;
    private JCheckBox updateWorkspaceCheckBox;
    private JPanel centerPanel;
    /**
     * The workspace that both the read in loadSelector and the write in doOKAction act on.
     */
    private WorkspaceInfo mWorkspaceInfo;

    /**
     * Constructor
     */
    public SetSelectorDialog(Project project, WorkspaceInfo wkInfo) throws PlasticException {
        // The form must be built before init(), because init() asks createCenterPanel for
        // centerPanel, which is still null until $$$setupUI$$$ has run.
        super(project, false);
        $$$setupUI$$$();
        super.init();
        assert (wkInfo != null);
        mWorkspaceInfo = wkInfo;
        setTitle("Editor selector");
        // A PlasticException from reading the selector leaves the constructor, so the caller gets
        // no dialog.
        loadSelector();
        // The update box starts ticked for an editable dialog, overriding the unticked state set
        // while the form is built.
        updateWorkspaceCheckBox.setSelected(true);
    }

    /**
     * Runs the selector query on the calling thread and shows its output as the initial text.
     */
    private void loadSelector() throws PlasticException {
        GetWorkspaceSelectorCommand cmd = new GetWorkspaceSelectorCommand(mWorkspaceInfo);
        textArea.setText(cmd.execute());
    }

    /**
     * Lock dialog
     */
    public void setEditable(boolean state) {
        // Locking also disables the update box and unticks it, so a read-only dialog can never
        // trigger an update.
        textArea.setEditable(state);
        updateWorkspaceCheckBox.setEnabled(state);
        if (!state) {
            updateWorkspaceCheckBox.setSelected(false);
        }
    }

    /**
     * Call back from any OK button. Stores the edited selector in the workspace.
     */
    @Override
    public void doOKAction() {
        // In a read-only dialog the text can't have changed, so OK just closes.
        if (!textArea.isEditable()) {
            super.doOKAction();
            return;
        }

        // The text is sent exactly as typed, including when it is empty. The workspace is then
        // updated to the new rules when the box is ticked.
        SetWorkspaceSelectorCommand cmd = new SetWorkspaceSelectorCommand(mWorkspaceInfo, textArea.getText());
        // If either command fails, the error is shown and the method returns before
        // super.doOKAction(), so the dialog stays open with the user's text intact.
        try {
            cmd.execute();
            if (updateWorkspaceCheckBox.isSelected())
                new UpdateCommand(new File[]{new File(mWorkspaceInfo.getClientPath())}, null).execute();
        } catch (PlasticException ex) {
            Messages.showErrorDialog("Error setting selector: " + ex.getMessage(),
                    Localization.bind("dialog.title.plastic"));
            return;
        }
        super.doOKAction();
    }

    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    private void setUpdateVisible(boolean visible) {
        updateWorkspaceCheckBox.setVisible(visible);
    }

    /**
     * Builds the form layout.
     */
    private void $$$setupUI$$$() {
        JPanel mainPanel = new JPanel();
        centerPanel = mainPanel;
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));

        JLabel rulesLabel = new JLabel();
        rulesLabel.setText("Change your workspace rules:");
        mainPanel.add(rulesLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

        JScrollPane scrollPane = new JScrollPane();
        // The text area sits in row 1, fills both directions and can grow, with a preferred size
        // of 400 by 250.
        mainPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, 0, 3, 7, 7, new Dimension(400, 250), null, null));
        JTextArea selectorArea = new JTextArea();
        textArea = selectorArea;
        scrollPane.setViewportView(selectorArea);

        Container bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(bottomPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        JCheckBox updateBox = new JCheckBox();
        updateWorkspaceCheckBox = updateBox;
        updateBox.setSelected(false);
        updateBox.setText("Update workspace after change selector");
        bottomPanel.add(updateBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        // The spacer in column 1 takes up the spare width, so the check box stays on the left.
        bottomPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

}
