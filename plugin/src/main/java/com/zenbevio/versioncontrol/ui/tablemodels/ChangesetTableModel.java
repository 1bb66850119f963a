/*
 * Lists an array of changesets as rows in the shared repository-object columns, and supplies the
 * changeset icon shown with the table.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.ChangesetInfo;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.Arrays;

import javax.swing.Icon;

public class ChangesetTableModel extends RepositoryObjectTableModel {

    public ChangesetTableModel(ChangesetInfo[] changesetList) {
        super(Arrays.asList(changesetList));
    }

    public Icon getIcon() {
        return IconFactory.ChangesetIcon;
    }
}
