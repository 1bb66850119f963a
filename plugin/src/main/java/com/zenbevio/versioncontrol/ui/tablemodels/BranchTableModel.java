/*
 * Lists an array of branches as rows in the shared repository-object columns, and supplies the
 * branch icon for the table.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.BranchInfo;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.Arrays;

import javax.swing.Icon;

public class BranchTableModel extends RepositoryObjectTableModel {

    public BranchTableModel(BranchInfo[] branchList) {
        super(Arrays.asList(branchList));
    }

    public Icon getIcon() {
        return IconFactory.BranchIcon;
    }
}
