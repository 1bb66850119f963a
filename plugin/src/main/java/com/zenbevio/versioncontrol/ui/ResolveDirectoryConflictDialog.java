/*
 * Offers three ways to resolve one directory conflict as radio buttons. The action texts and the
 * preselected action come from the ActionsToResolveInfo built for that conflict. On OK, the
 * selected button's index and, for a rename, the trimmed new name are written back into that same
 * object, which the caller reads with getResolveInfo.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.merge.DirectoryConflict;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.merge.actions.ActionsToResolveInfo;
import com.zenbevio.versioncontrol.ui.merge.actions.DirectoryConflictLocalizationFactory;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Lets the user choose how a directory conflict is resolved: keep the source, keep the
 * destination, or keep both renaming the source item.
 */
public class ResolveDirectoryConflictDialog extends DialogWrapper {
    private JPanel centerPanel;
    /**
     * Indexes 0, 1 and 2 are the action codes passed to setSelectedAction; index 2 is the rename
     * choice that uses newName.
     */
    private JRadioButton[] actionButtons = new JRadioButton[3];
    private JTextField newName;

    private ActionsToResolveInfo mResolveInfo;

    public ResolveDirectoryConflictDialog(Component parent, DirectoryConflict conflict) {
        super(parent, false);
        // Built before setupUI, which reads the action texts and the initially selected action
        // from it.
        mResolveInfo = DirectoryConflictLocalizationFactory.getResolveActionPossibilities(conflict);
        setupUI(conflict);
        super.init();

        setTitle(Localization.bind("merge.title"));
    }

    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    /**
     * A rename needs a new name.
     */
    @Override
    protected ValidationInfo doValidate() {
        // Only a rename is checked. A name of only spaces trims to empty and fails, with the
        // message attached to the text field.
        if (actionButtons[2].isSelected() && newName.getText().trim().length() == 0)
            return new ValidationInfo("Please, type the new name of the source item", newName);
        return null;
    }

    @Override
    protected void doOKAction() {
        for (int i = 0; i < actionButtons.length; i++) {
            if (actionButtons[i].isSelected())
                mResolveInfo.setSelectedAction(i);
        }
        // The name is trimmed, so "  docs  " is stored as "docs". Any other action stores null
        // even if text was typed earlier.
        mResolveInfo.setNewName(actionButtons[2].isSelected() ? newName.getText().trim() : null);
        super.doOKAction();
    }

    /**
     * The chosen action (0 keep source, 1 keep destination, 2 rename) and the new name.
     */
    public ActionsToResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    // Builds the layout: the conflict, one radio button per resolution and the new name field
    private void setupUI(DirectoryConflict conflict) {
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayoutManager(5, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        centerPanel.add(new JLabel(conflict.getConflictUserInfo().getConflictTitle()),
                new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));

        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < actionButtons.length; i++) {
            actionButtons[i] = new JRadioButton(mResolveInfo.getActionText(i));
            group.add(actionButtons[i]);
            centerPanel.add(actionButtons[i], new GridConstraints(i + 1, 0, 1, 1, 0, 1, 3, 0, null, null, null));
        }
        // getSelectedAction must return 0, 1 or 2, or this array access throws.
        actionButtons[mResolveInfo.getSelectedAction()].setSelected(true);

        newName = new JTextField();
        newName.setEnabled(false);
        // The field is enabled only while the rename button is selected. Selecting another button
        // in the group deselects this one, which fires the listener and disables the field again.
        actionButtons[2].addChangeListener(e -> newName.setEnabled(actionButtons[2].isSelected()));
        centerPanel.add(newName, new GridConstraints(4, 0, 1, 1, 0, 1, 6, 0, null, null, null));
    }
}
