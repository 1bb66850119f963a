/*
 * Lists an array of labels as rows in the shared repository-object columns, and supplies the label
 * icon for the table.
 */
package com.zenbevio.versioncontrol.ui.tablemodels;

import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.zenbevio.versioncontrol.ui.IconFactory;

import java.util.Arrays;

import javax.swing.Icon;

public class LabelTableModel extends RepositoryObjectTableModel {

    public LabelTableModel(LabelInfo[] labelList) {
        super(Arrays.asList(labelList));
    }

    public Icon getIcon() {
        return IconFactory.LabelIcon;
    }
}
