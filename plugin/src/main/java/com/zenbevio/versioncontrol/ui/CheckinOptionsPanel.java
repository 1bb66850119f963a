/*
 * Check-in option panel with one checkbox for the revert-unchanged setting of the project's
 * PlasticSettings. The box starts from the stored value. saveState writes the box back, and
 * restoreState reloads it from the settings; no other setting is touched.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CheckinOptionsPanel implements RefreshableOnComponent {
    private final PlasticSettings mSettings;
    private final JCheckBox mRevertUnchangedBox;
    private final JPanel mPanel;

    public CheckinOptionsPanel(final Project project) {
        mSettings = PlasticSettings.getSettings(project);
        mPanel = new JPanel(new BorderLayout());
        mRevertUnchangedBox = new JCheckBox(Localization.bind("revert.unchanged"));
        mRevertUnchangedBox.setSelected(mSettings.getNeedRevertUnchanged());
        mPanel.add(mRevertUnchangedBox, BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return mPanel;
    }

    /**
     * Reads the live checkbox, which can differ from the stored setting until saveState runs.
     */
    public boolean NeedRevertUnchanged() {
        return mRevertUnchangedBox != null && mRevertUnchangedBox.isSelected();
    }

    public void saveState() {
        // A plain setter call, so saving does not restart the shell.
        mSettings.setNeedRevertUnchanged(NeedRevertUnchanged());
    }

    public void restoreState() {
        mRevertUnchangedBox.setSelected(mSettings.getNeedRevertUnchanged());
    }
}
