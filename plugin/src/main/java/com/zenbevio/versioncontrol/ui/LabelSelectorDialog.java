/*
 * Shows a dialog for choosing a label. It holds a FilteredTable of labels that starts empty and is
 * filled by setLabels through an AsyncTableLoader. Double-clicking a row confirms the dialog as OK
 * does, and getSelectedLabelInfo then reads the chosen label from the table's selection.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commontypes.LabelInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.tablemodels.LabelTableModel;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class LabelSelectorDialog extends DialogWrapper {

  private JPanel centerPanel;
  private FilteredTable labelViewer;
  private Project mProject;

  public LabelSelectorDialog(Project project) {
    super(project, false);
    // setupUI must come before init, because init calls createCenterPanel, which returns
    // centerPanel and would still be null otherwise.
    setupUI();
    super.init();

    mProject = project;
    setTitle(Localization.bind("select.label.plastic"));

    // An empty LabelTableModel installs the sorter, renderers and filter right away, so the table
    // works before setLabels fills it.
    labelViewer.setTableModel(new LabelTableModel(new LabelInfo[] {}));
    labelViewer.setTitle(Localization.bind("select.label.list"));

    labelViewer.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
              doOKAction();
            }
          }
        });
  }

  /**
   * Passes the calculator to an AsyncTableLoader, which wraps the loaded labels in a new
   * LabelTableModel for labelViewer; the dialog's content pane is passed to the loader along with
   * the table.
   */
  public void setLabels(AsyncTableLoader.Calculator<LabelInfo> labelCalculator) {
    AsyncTableLoader<LabelInfo> loader =
        new AsyncTableLoader<LabelInfo>() {
          @Override
          public TableModel createModel(LabelInfo[] labels) {
            return new LabelTableModel(labels);
          }

          @Override
          public String getObjectsKey() {
            return "labels";
          }
        };

    loader.loadObjects(labelViewer, labelCalculator, getContentPane());
  }

  @Override
  protected JComponent createCenterPanel() {
    return centerPanel;
  }

  public LabelInfo getSelectedLabelInfo() {
    Object obj = labelViewer.getSelectedObject();
    // Null when no row is selected or when the selected object is not a LabelInfo.
    if (!(obj instanceof LabelInfo)) return null;

    return (LabelInfo) obj;
  }

  private void setupUI() {
    centerPanel = new JPanel();
    centerPanel.setLayout(
        new GridLayoutManager(
            1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    labelViewer = new FilteredTable();
    // Only the FilteredTable's root panel is placed in the dialog; the FilteredTable object itself
    // is kept to reach its table and listeners.
    centerPanel.add(
        labelViewer.$$$getRootComponent$$$(),
        new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return centerPanel;
  }
}
