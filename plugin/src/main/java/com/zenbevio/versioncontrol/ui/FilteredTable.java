/*
 * Builds a panel with a toolbar (title, optional create button and filter box) above a scrolling
 * table, and wraps whatever model it is given in a TableRowSorter so the typed filter narrows the
 * rows. setTableModel must be called before filtering, rendering or selection lookups can work,
 * because it creates the sorter and installs the column renderers and the filter listener.
 * Selection is single-row and is read back through getSelectedObject, which maps the view row to
 * the model row and asks the PlasticAbstractTableModel for that row's object. Mouse listeners and
 * the context menu are attached to the inner table, not to this panel.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.icons.AllIcons;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.tablemodels.PlasticAbstractTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class FilteredTable extends JPanel {

  private JTable table;
  private JTextField filterTextBox;
  private JPanel centerPanel;
  private JLabel titleLabel;
  private JButton createButton;
  /**
   * Rebuilt by every setTableModel call for the new model; the filter key listener reads it, so
   * filtering always acts on the model last set.
   */
  private TableRowSorter<TableModel> sorter;

  /**
   * setupUI must run first because the lines after it use centerPanel and createButton. The create
   * button stays hidden until addCreateButtonListener shows it, and centerPanel goes into the
   * BorderLayout centre.
   */
  public FilteredTable() {
    super(new BorderLayout());
    setupUI();
    centerPanel.setSize(100, 200);
    createButton.setVisible(false);
    add(centerPanel);
  }

  /**
   * The model must be a PlasticAbstractTableModel, because the column 0 renderer casts the table's
   * model to read its icon. The sorter wraps the same model the table gets, so the view-to-model
   * row conversions in getSelectedObject and selectObject line up.
   */
  public void setTableModel(TableModel model) {
    sorter = new TableRowSorter<>(model);
    table.setModel(model);
    table.setRowSorter(sorter);
    table.setShowHorizontalLines(false);
    table.setShowVerticalLines(false);
    // Only allow single selection in this viewer.
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Select the first row by default.
    table.getSelectionModel().setSelectionInterval(0, 0);

    // Column 0 is rendered as a label carrying the model's icon.
    table
        .getColumn(table.getColumnName(0))
        .setCellRenderer(
            new TableCellRenderer() {
              // Evaluated when the renderer is created, which is after table.setModel, so it reads
              // the icon of the model just set; that one icon is shared by every row.
              private Icon icon = ((PlasticAbstractTableModel) table.getModel()).getIcon();

              @Override
              public Component getTableCellRendererComponent(
                  JTable table,
                  Object value,
                  boolean isSelected,
                  boolean hasFocus,
                  int row,
                  int column) {
                JLabel label = new JLabel(value.toString());
                label.setIcon(icon);
                label.setOpaque(true);
                // A fresh JLabel shows no selection by itself, so it is made opaque and takes the
                // table's colours, or the selection colours when the row is selected.
                label.setBackground(table.getBackground());
                label.setForeground(table.getForeground());
                if (isSelected) {
                  label.setBackground(table.getSelectionBackground());
                  label.setForeground(table.getSelectionForeground());
                }
                return label;
              }
            });

    // One renderer is shared by every column whose declared class is exactly Date; a subclass of
    // Date fails the equals check and keeps the default renderer.
    TableCellRenderer renderer = new DateTableRenderer();
    for (int col = 0; col < model.getColumnCount(); col++) {
      if (model.getColumnClass(col).equals(Date.class)) {
        table.getColumnModel().getColumn(col).setCellRenderer(renderer);
      }
    }

    setupKeyListener();
  }

  /**
   * getSelectedObject returns null afterwards, because the empty model is not a
   * PlasticAbstractTableModel.
   */
  public void clearTableData() {
    table.setModel(new DefaultTableModel());
  }

  public void setTitle(String text) {
    titleLabel.setText(text);
  }

  private void setupKeyListener() {
    filterTextBox.addKeyListener(
        new KeyAdapter() {
          public void keyReleased(KeyEvent e) {
            String text = filterTextBox.getText();
            // An empty box removes the filter so that every row shows again.
            if (text.isEmpty()) {
              sorter.setRowFilter(null);
              return;
            }

            // The text is a regular expression, so characters such as '.' keep their regex
            // meaning. A row stays if any column contains a match; "main" keeps "Main-Branch".
            // An expression still being typed, such as "[ma", keeps the previous filter.
            try {
              sorter.setRowFilter(RowFilter.regexFilter(REGEX_CASE_INSENSITIVE + text));
            } catch (PatternSyntaxException ignored) {
            }
          }
        });
  }

  /**
   * Returns null when no row is selected or the model is not a PlasticAbstractTableModel. The
   * selected row is a view index, so the row sorter converts it to a model index before the
   * model's one-argument getValueAt returns that row's object.
   */
  public Object getSelectedObject() {
    TableModel model = table.getModel();
    if (model instanceof PlasticAbstractTableModel) {
      int selectedRow = table.getSelectedRow();
      if (selectedRow < 0) {
        return null;
      }
      return ((PlasticAbstractTableModel) model)
          .getValueAt(table.getRowSorter().convertRowIndexToModel(selectedRow));
    }

    return null;
  }

  public void addSelectionListener(ListSelectionListener listener) {
    if (table != null) {
      table.getSelectionModel().addListSelectionListener(listener);
    }
  }

  /**
   * Turns the button into a borderless 32 by 32 icon button with a localized tooltip and shows it;
   * each call adds one more action listener.
   */
  public void addCreateButtonListener(ActionListener createNewWorkspace) {
    createButton.setIcon(AllIcons.General.Add);
    createButton.setToolTipText(Localization.bind("create.new"));
    createButton.setPreferredSize(new Dimension(32, 32));
    createButton.setMinimumSize(new Dimension(32, 32));
    createButton.setMaximumSize(new Dimension(32, 32));
    createButton.setContentAreaFilled(false);
    createButton.setFocusPainted(false);
    createButton.addActionListener(createNewWorkspace);
    createButton.setVisible(true);
  }

  /**
   * Overrides the panel's addMouseListener so that listeners receive clicks on the table itself;
   * LabelSelectorDialog relies on this for its double-click. Does nothing if the table has not
   * been built.
   */
  public void addMouseListener(MouseListener listener) {
    if (table != null) {
      table.addMouseListener(listener);
    }
  }

  /**
   * Compares against column 0 with equals. Only the first match is selected, and no match (or a
   * match the filter hides) leaves the selection unchanged.
   */
  public void selectObject(Object anObject) {
    for (int i = 0; i < table.getModel().getRowCount(); i++) {
      Object obj = table.getModel().getValueAt(i, 0);

      // Search first column which may not coincide with the selected object. Need to have this
      // in mind.
      if (obj != null && obj.equals(anObject)) {
        // i is a model row; the selection is in view rows, which sorting and filtering reorder.
        selectRow(table.convertRowIndexToView(i));
        break;
      }
    }
  }

  private void selectRow(int row) {
    table.getSelectionModel().setSelectionInterval(row, row);
  }

  /**
   * A null menu installs nothing. Otherwise the trigger is checked on both press and release,
   * because platforms differ in which of the two reports isPopupTrigger.
   */
  public void setContextMenu(final JPopupMenu menu, final PlasticMenuListener listener) {
    if (menu == null) {
      return;
    }

    table.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
          }

          private void maybeShowPopup(MouseEvent e) {
            if (!e.isPopupTrigger() || !table.isEnabled()) {
              return;
            }

            Point p = new Point(e.getX(), e.getY());
            // The menu shows only when it has items, a listener is present and menuAboutToShow
            // returns true. The listener gets the current selection, which is null when no row is
            // selected.
            if (menu.getComponentCount() > 0
                && listener != null
                && listener.menuAboutToShow(menu, getSelectedObject())) {
              menu.show(table, p.x, p.y);
            }
          }
        });
  }

  /**
   * Builds the layout by hand with GridLayoutManager. centerPanel stacks the toolbar in row 0 over
   * the scroll pane in row 1.
   */
  private void setupUI() {
    centerPanel = new JPanel();
    centerPanel.setLayout(
        new GridLayoutManager(
            2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    centerPanel.setPreferredSize(new Dimension(550, 300));
    final JPanel toolbarPanel =
        new JPanel(); // create toolbar panel X=title | create New | stretch | filter
    toolbarPanel.setLayout(
        new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    centerPanel.add(
        toolbarPanel,
        new GridConstraints(
            0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    final JPanel filterBar =
        new JPanel(); // filter panel, its inside toolbar panel so its X_coord relative to it
    filterBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    toolbarPanel.add(
        filterBar,
        new GridConstraints(
            0, 3, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
    final JLabel filterLabel = new JLabel();
    filterLabel.setText("Filter");
    filterBar.add(
        filterLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    filterTextBox = new JTextField();
    filterBar.add(
        filterTextBox,
        new GridConstraints(
            0,
            1,
            1,
            1,
            8,
            1,
            7,
            0,
            null,
            new Dimension(150, -1),
            null,
            0,
            false));

    titleLabel = new JLabel();
    titleLabel.setText("");
    toolbarPanel.add(
        titleLabel,
        new GridConstraints(
            0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false)); // added on top-left most corner

    createButton = new JButton();
    createButton.setText("");
    toolbarPanel.add(
        createButton,
        new GridConstraints(
            0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    final Spacer spacer =
        new Spacer(); // use a spacer to push filter bar to the end of the panel by filling space
    // between filter bar and create button
    toolbarPanel.add(
        spacer,
        new GridConstraints(
            0, 2, 1, 1, 0, 1, 6, 1, null, null, null, 0, false));
    final JScrollPane scrollPane =
        new JScrollPane(); // add a scrollpane under the toolbar for the table space
    centerPanel.add(
        scrollPane,
        new GridConstraints(
            1, 0, 1, 1, 0, 3, 7, 7, null, null, null, 0, false));
    // Every other method uses this table, so setupUI must run before any of them.
    table = new JTable();
    scrollPane.setViewportView(table);
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return centerPanel;
  }

  /**
   * Turns Date values into text before the default renderer draws them; any other value passes
   * through unchanged.
   */
  private class DateTableRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

      if (value instanceof Date) {
        value = mFormat.format((Date) value);
      }

      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * Each renderer instance has one format object and reuses it for every cell it draws.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
  }

  /**
   * Inline flag placed before the user's filter text so that the regex match ignores case.
   */
  private static final String REGEX_CASE_INSENSITIVE = "(?i)";
}
