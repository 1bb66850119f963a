/*
 * Fills a FilteredTable from a slow source without blocking the UI. loadObjects first shows a
 * one-cell "loading" model. It then starts a new thread that runs the Calculator. The result, or
 * the error, is posted back to the UI thread with the parent's modality. Subclasses supply the
 * table model and the key that picks the localized texts.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.ui.Messages;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.ui.tablemodels.PlasticAbstractTableModel;

import java.awt.Component;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.table.TableModel;

public abstract class AsyncTableLoader<T> {

    /**
     * Runs on the background thread; returning null leaves the loading message in place.
     */
    public static interface Calculator<T> {
        public T[] getObjects() throws PlasticException;
    }

    /**
     * Key built into message keys; for example "branches" gives "loading.branches" and
     * "error.loading.branches".
     */
    public abstract String getObjectsKey();

    public abstract TableModel createModel(T[] objects);

    void loadObjects(final FilteredTable table,
                     final Calculator<T> objectsCalculator,
                     final Component parent) {
        // The placeholder replaces the current model before the thread starts, so the old rows
        // disappear at once.
        table.setTableModel(new LoadingTableModel(Localization.bind("loading." + getObjectsKey())));
        table.updateUI();

        final Runnable r = new Runnable() {
            public void run() {
                try {
                    final T[] objects = objectsCalculator.getObjects();
                    // A null result ends the work quietly, with no model swap and no dialog.
                    if (objects == null)
                        return;
                    // The model is built and set on the UI thread, not the loader thread.
                    runDialogUiAction(parent, new Runnable() {
                        public void run() {                            
                            table.setTableModel(createModel(objects));
                            table.updateUI();
                        }
                    });
                } catch (final PlasticException e) {

                    // A PlasticException becomes an error dialog on the UI thread; the loading
                    // placeholder stays in the table.
                    runDialogUiAction(parent, new Runnable() {
                        public void run() {
                            Messages.showErrorDialog(parent, Localization.bind("error.loading." + getObjectsKey(), e.getMessage()),
                                    Localization.bind("dialog.title.plastic"));
                        }
                    });
                }
            }
        };

        // Each call starts its own plain thread, and loadObjects returns right away.
        new Thread(r).start();
    }

    private static void runDialogUiAction(final Component parent,
                                          final Runnable action) {
        // The parent's modality state lets the action run while a modal dialog that contains the
        // parent is open.
        ApplicationManager.getApplication().invokeLater(action, ModalityState.stateForComponent(parent));
    }

    /**
     * One row and one column, whose cell is the message for any index asked for.
     */
    private static class LoadingTableModel extends PlasticAbstractTableModel {
        private String mMessage;

        public Icon getIcon() {
            return null;
        }

        public Object getValueAt(final int rowIndex, final int columnIndex) {
            return mMessage;
        }

        private LoadingTableModel(final String message) {
            super(Collections.singletonList(Collections.singletonList(message)));
            mMessage = message;
            // A single column with an empty header.
            mColumns = new String[]{""};
        }
    }
}
