/*
 * Check-in options panel with one checkbox bound to the revert-unchanged setting. The box is
 * loaded from the VCS settings at creation and on restoreState, and written back on saveState.
 */
package com.zenbevio.versioncontrol.intellij.ui;

import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.zenbevio.versioncontrol.intellij.application.PlasticVcs;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CheckinOptionsPanel implements RefreshableOnComponent
{
    public CheckinOptionsPanel(final PlasticVcs vcs)
    {
        mVcs = vcs;

        mPanel = new JPanel(new BorderLayout());
        mRevertUnchangedBox = new JCheckBox(Localization.bind("revert.unchanged"));
        mRevertUnchangedBox.setSelected(mVcs.getSettings().getNeedRevertUnchanged());
        mPanel.add(mRevertUnchangedBox, BorderLayout.CENTER);
    }

    public JComponent getComponent()
    {
        return mPanel;
    }

    /**
     * Left empty; the checkbox is synced only by the constructor and restoreState.
     */
    public void refresh()
    {
    }

    /**
     * Writes straight into the settings; that setter does not end the shell.
     */
    public void saveState()
    {
        mVcs.getSettings().setNeedRevertUnchanged(NeedRevertUnchanged());
    }

    public void restoreState()
    {
        mRevertUnchangedBox.setSelected(mVcs.getSettings().getNeedRevertUnchanged());
    }

    /**
     * False when the box is absent or unticked.
     */
    public boolean NeedRevertUnchanged()
    {
        return mRevertUnchangedBox != null && mRevertUnchangedBox.isSelected();
    }

    private JPanel mPanel;
    private JCheckBox mRevertUnchangedBox;
    private PlasticVcs mVcs;
}
