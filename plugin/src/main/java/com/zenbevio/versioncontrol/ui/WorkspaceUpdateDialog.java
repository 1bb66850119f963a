/*
 * Shows a workspace's working information together with a revert-before-update option that is
 * stored in the project's PlasticSettings. The constructor builds the form, queries the working
 * info and starts the check box from the stored setting. Only OK writes the check box back, so
 * cancelling leaves the setting untouched.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commands.GetWorkspaceWorkingInfoCommand;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceWorkingInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Workspace update dialog
 */
public class WorkspaceUpdateDialog extends DialogWrapper {
    private JPanel centerPanel;
    private JCheckBox checkboxRevertBeforeUpdate;
    private WorkspaceWorkingInfoPanel wkiPanel;
    /**
     * Assigned in the constructor only after the working-info query succeeds, so it is always set
     * once a dialog exists.
     */
    private PlasticSettings mSettings;

    /**
     * Constructor
     */
    public WorkspaceUpdateDialog(Project project, WorkspaceInfo wkInfo) throws PlasticException {
        super(project, false);
        // Built before init(), which takes centerPanel through createCenterPanel.
        $$$setupUI$$$();
        super.init();
        setTitle("Update workspace");
        // The working-info query can throw PlasticException, which propagates out of the
        // constructor, so no dialog is produced; the one init() built is closed first.
        try {
            // The query runs synchronously on the constructing thread, before the dialog is shown.
            wkiPanel.init(project, wkInfo, getWkWorkingInfo(wkInfo));
        } catch (PlasticException ex) {
            close(CANCEL_EXIT_CODE);
            throw ex;
        }
        wkiPanel.setEnabled(true);
        mSettings = PlasticSettings.getSettings(project);
        // The check box mirrors the stored setting, so reopening the dialog shows the last choice
        // confirmed with OK.
        checkboxRevertBeforeUpdate.setSelected(mSettings.getRevertBeforeUpdate());
    }

    /**
     * Let the dialog wrapper install our content as the inside.
     */
    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * Handle revert unchanged checkbox
     */
    @Override
    public void doOKAction() {
        // The setting is saved before the dialog closes with the OK exit code. Cancel skips this
        // method, so the stored value keeps its previous state.
        mSettings.setRevertBeforeUpdate(checkboxRevertBeforeUpdate.isSelected());
        super.doOKAction();
    }

    /**
     * Retrieves workspace working info
     * @param wkInfo The WorkspaceInfo
     * @return The WorkspaceWorkingInfo
     */
    private WorkspaceWorkingInfo getWkWorkingInfo(WorkspaceInfo wkInfo) throws PlasticException {
        GetWorkspaceWorkingInfoCommand wwi = new GetWorkspaceWorkingInfoCommand(wkInfo);
        // Returns whatever the command yields and lets a PlasticException reach the constructor.
        return wwi.execute();
    }

    /**
     * Builds the form layout.
     */
    private void $$$setupUI$$$() {
        JPanel mainPanel = new JPanel();
        centerPanel = mainPanel;
        // Two rows: the working-info panel on top and the options below it.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

        Container infoContainer = new JPanel();
        infoContainer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(infoContainer, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
        WorkspaceWorkingInfoPanel infoPanel = new WorkspaceWorkingInfoPanel();
        wkiPanel = infoPanel;
        infoContainer.add(infoPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        Container optionsContainer = new JPanel();
        optionsContainer.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(optionsContainer, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
        JCheckBox revertBox = new JCheckBox();
        checkboxRevertBeforeUpdate = revertBox;
        revertBox.setText("Revert unchanged files before update");
        optionsContainer.add(revertBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
        // The spacer in row 2 takes the spare height, so the check box stays at the top of the
        // options area.
        optionsContainer.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
