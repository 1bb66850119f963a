/*
 * Wraps a DateChooserPanel in a platform dialog that opens on a given date and lets the caller
 * read back the chosen date. The constructor builds the panel before init(), because init() asks
 * createCenterPanel() for the panel that setupUI() stored.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.ui.calendar.DateChooserPanel;

import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DateChooserDialog extends DialogWrapper {
    private JPanel mCenterPanel;
    private DateChooserPanel mDatePanel;

    public DateChooserDialog(Project project, Date initialDate) {
        super(project, false);

        // Must run before init(), or createCenterPanel() would hand the dialog a null
        // mCenterPanel.
        setupUI();
        super.setTitle("Select a date");
        super.init();
        mDatePanel.setDate(initialDate);
    }

    @Override
    protected JComponent createCenterPanel() {
        return mCenterPanel;
    }

    /**
     * Reads the panel's current date without checking how the dialog was closed, so callers must
     * look at the exit code themselves.
     */
    public Date getSelectedDate() {
        return mDatePanel.getDate();
    }

    private void setupUI() {
        JPanel jPanel1 = new JPanel();
        mCenterPanel = jPanel1;
        jPanel1.setLayout(new GridLayoutManager( 1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        DateChooserPanel dateChooserPanel = new DateChooserPanel();
        mDatePanel = dateChooserPanel;
        // FILL_BOTH with grow policies on both axes makes the single-cell date panel resize with
        // the dialog.
        jPanel1.add(dateChooserPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return mCenterPanel;
    }
}
