/*
 * Lets the user pick a changeset of a branch, starting from a given list that can be narrowed by
 * date. The date field is read-only, and its browse button opens DateChooserDialog. On OK in that
 * chooser, the chosen date replaces the field text and the table is refilled. The refill is a
 * synchronous query for the parent branch's changesets from that date. OK is refused until a
 * changeset is selected, and a double-click goes through the same check.
 */
package com.zenbevio.versioncontrol.intellij.ui;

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
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.tablemodels.ChangesetTableModel;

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

public class ChangesetSelectorDialog extends DialogWrapper
{
    /**
     * initialDate must not be null, because its toString fills the date field. The given
     * changesets are shown unchanged at first.
     */
    public ChangesetSelectorDialog(final Project project,
                                   ChangesetInfo[] changesets,
                                   WorkspaceInfo wkInfo,
                                   BranchInfo parentBranch,
                                   Date initialDate)
    {
        // true lets this dialog act as parent of the DateChooserDialog it opens.
        super(project, true);
        $$$setupUI$$$();
        super.init();
        setTitle("Select changeset from Unity Version Control");
        mProject=project;
        mParentBranch = parentBranch;
        mWorkspaceInfo = wkInfo;
        // Made read-only so the date can change only through the chooser.
        mDatePicker.setEditable(false);
        mInitialDate = initialDate;
        mDatePicker.setText(initialDate.toString());

        changesetViewer.setTableModel(new ChangesetTableModel(changesets));
        changesetViewer.setTitle("Select a changeset from the list below");
        changesetViewer.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                    doOKAction();
            }
        });

        mDatePicker.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                selectDate();
            }
        });
    }//ChangesetSelectorDialog

    /**
     * Cancelling the chooser keeps both the date and the table. The query runs on the calling UI
     * thread, so the dialog waits for it.
     */
    private void selectDate(){
        DateChooserDialog dialog = new DateChooserDialog(mProject,mInitialDate);
        dialog.show();

        if (!dialog.isOK())
            return;

        mDatePicker.setText(dialog.getSelectedDate().toString());
        // Stored so the next chooser opens on the last picked date.
        mInitialDate = dialog.getSelectedDate();
        changesetViewer.setTableModel(new ChangesetTableModel(getChangesetsFromDate(mInitialDate)));
    }

    /**
     * Builds a RepositoryInfo from the parent branch's repository, server and owner. It then
     * queries that branch's changesets from the given date. On PlasticException the user sees an
     * error, and an empty array clears the table.
     */
    private ChangesetInfo[] getChangesetsFromDate(Date initialDate){
        try
        {
            RepositoryInfo repInfo = new RepositoryInfo(
                    null,mParentBranch.getRepository(),
                    mParentBranch.getRepositoryServer(),
                    mParentBranch.getOwner());
            return QueryCommands.GetChangesetsForBranchAndDate(mWorkspaceInfo,
                    mParentBranch.getFullBranchName(), repInfo, initialDate);
        }
        catch (PlasticException ex)
        {
            Messages.showErrorDialog(
                    "Error loading changesets: " + ex.getMessage(),
                    Localization.bind("dialog.title.plastic"));
            return new ChangesetInfo[]{};
        }
    }

    protected JComponent createCenterPanel()
    {
        return centerPanel;
    }

    public ChangesetInfo getSelectedChangesetInfo()
    {
        Object selectedObj = changesetViewer.getSelectedObject();
        if (!(selectedObj instanceof ChangesetInfo))
            return null;

        return (ChangesetInfo) selectedObj;
    }

    /**
     * Keeps the dialog open with an error when nothing is selected. As a result,
     * getSelectedChangesetInfo is non-null after OK.
     */
    @Override
    protected void doOKAction()
    {
        if (getSelectedChangesetInfo() == null)
        {
            Messages.showErrorDialog("No changeset selected. " +
                            "Please, select a changeset and press Ok",
                    Localization.bind("dialog.title.plastic"));
            return;
        }
        super.doOKAction();
    }

    // Builds the form layout
    private void $$$setupUI$$$()
    {
        // Two-by-two grid: the label and the date field share row 0, and the table spans both
        // columns of row 1. The date field's preferred width is 300 pixels.
        JPanel panel = new JPanel();
        centerPanel = panel;
        panel.setLayout(new GridLayoutManager(2, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        FilteredTable table = new FilteredTable();
        changesetViewer = table;
        panel.add(table, new GridConstraints(1, 0, 1, 2, 2, 1, 7, 7, null, null, null));
        TextFieldWithBrowseButton button = new TextFieldWithBrowseButton();
        mDatePicker = button;
        panel.add(button, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 3, null, new Dimension(300, -1), null));
        JLabel label = new JLabel();
        label.setText("Existing changesets from date");
        panel.add(label, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return centerPanel;
    }

    private FilteredTable changesetViewer;
    private JPanel centerPanel;
    private TextFieldWithBrowseButton mDatePicker;
    private Project mProject;
    private BranchInfo mParentBranch;
    private WorkspaceInfo mWorkspaceInfo;
    private Date mInitialDate;

}
