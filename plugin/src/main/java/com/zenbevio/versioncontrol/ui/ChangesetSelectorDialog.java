/*
 * Dialog for picking a changeset of one branch, starting from a list the caller gives. A read-only
 * field shows the current date; its browse button opens a DateChooserDialog. Confirming a date
 * runs QueryCommands for that branch and date, and the result replaces the table. OK is refused
 * until a changeset row is selected.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.codicesoftware.plastic.commontypes.ChangesetInfo;
import com.codicesoftware.plastic.commontypes.RepositoryInfo;
import com.codicesoftware.plastic.commontypes.WorkspaceInfo;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.query.QueryCommands;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.tablemodels.ChangesetTableModel;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChangesetSelectorDialog extends DialogWrapper {
    private FilteredTable changesetViewer;
    private JPanel centerPanel;
    private TextFieldWithBrowseButton mDatePicker;

    private Project mProject;    
    private BranchInfo mParentBranch;
    private WorkspaceInfo mWorkspaceInfo;
    /**
     * The last date chosen; it seeds the next date chooser and the query.
     */
    private Date mInitialDate;

    public ChangesetSelectorDialog(final Project project, 
                                   final ChangesetInfo[] changesets, 
                                   final WorkspaceInfo wkInfo,
                                   final BranchInfo parentBranch, 
                                   final Date initialDate) {
        // The true flag lets this dialog be the parent of windows opened from it, such as the date
        // chooser.
        super(project, true);
        $$$setupUI$$$();
        super.init();
        setTitle("Select changeset from Unity Version Control");
        mProject = project;
        
        mParentBranch = parentBranch;
        mWorkspaceInfo = wkInfo;        
        mDatePicker.setEditable(false);
        mInitialDate = initialDate;
        // initialDate must not be null, because its toString fills the field.
        mDatePicker.setText(initialDate.toString());

        // The first rows come from the caller and are not queried here for initialDate.
        changesetViewer.setTableModel(new ChangesetTableModel(changesets));
        changesetViewer.setTitle("Select a changeset from the list below");

        changesetViewer.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                if (e.getClickCount() == 2)
                    doOKAction();
            }
        });
        mDatePicker.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                selectDate();
            }
        });
    }

    private void selectDate() {
        final DateChooserDialog dialog = new DateChooserDialog(mProject, mInitialDate);
        dialog.show();
        // Cancelling the chooser leaves the date, the field and the table as they were.
        if (!dialog.isOK())
            return;

        // The field and the date are updated before the query, so a failed query leaves the new
        // date with an empty table.
        mDatePicker.setText(dialog.getSelectedDate().toString());
        mInitialDate = dialog.getSelectedDate();
        // The query runs at once on the UI thread, and the dialog waits for it.
        changesetViewer.setTableModel(new ChangesetTableModel(getChangesetsFromDate(mInitialDate)));
    }

    private ChangesetInfo[] getChangesetsFromDate(final Date initialDate) {
        try {
            // The repository is described by the branch's repository, server and owner; the first
            // argument is null.
            final RepositoryInfo repInfo = new RepositoryInfo(null, mParentBranch.getRepository(),
                    mParentBranch.getRepositoryServer(), mParentBranch.getOwner());
            return QueryCommands.GetChangesetsForBranchAndDate(mWorkspaceInfo, mParentBranch.getFullBranchName(), 
                    repInfo, initialDate);
        } catch (final PlasticException ex) {
            Messages.showErrorDialog("Error loading changesets: " + ex.getMessage(), Localization.bind("dialog.title.plastic"));
            // After showing the error, an empty array clears the table.
            return new ChangesetInfo[0];
        }
    }

    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    public ChangesetInfo getSelectedChangesetInfo() {

        Object selectedObject = changesetViewer.getSelectedObject();
        if (!(selectedObject instanceof ChangesetInfo))
            return null;

        return (ChangesetInfo) selectedObject;
    }

    @Override
    protected void doOKAction() {
        // Every confirm path goes through this check, including the double-click, so the dialog
        // never closes with OK and no selection.
        if (getSelectedChangesetInfo() == null) {
            Messages.showErrorDialog("No changeset selected. Please, select a changeset and press Ok",
                    Localization.bind("dialog.title.plastic"));
            return;
        }
        super.doOKAction();
    }

    // Builds the dialog layout: date label and picker on top, changeset table below
    private void $$$setupUI$$$() {
        final JPanel panel = new JPanel();
        centerPanel = panel;
        // A two-by-two grid: the label and date field on row 0, the table across both columns of
        // row 1.
        panel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final FilteredTable table = new FilteredTable();
        changesetViewer = table;
        // Size policy 7 lets the table grow and shrink with the dialog, taking the extra space.
        panel.add(table, new GridConstraints(1, 0, 1, 2, 2, 1, 7, 7, null, null, null));
        final TextFieldWithBrowseButton button = new TextFieldWithBrowseButton();
        mDatePicker = button;
        // A preferred width of 300 pixels, stretched across its cell.
        panel.add(button, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 3, null, new Dimension(300, -1), null));
        final JLabel label = new JLabel();
        label.setText("Existing changesets from date");
        // Anchor 8 keeps the label at the west side of its cell.
        panel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
