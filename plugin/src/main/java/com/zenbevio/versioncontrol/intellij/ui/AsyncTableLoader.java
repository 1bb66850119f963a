/*
 * Fills a FilteredTable in the background. A placeholder model with a localized loading message is
 * installed at once. A new thread then runs the supplied Calculator. The resulting model, or an
 * error dialog, is posted back to the UI thread. Subclasses supply the model factory and the key
 * that selects the localized loading and error texts.
 */
package com.zenbevio.versioncontrol.intellij.ui;

import com.codicesoftware.plastic.core.PlasticException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.ui.Messages;
import com.zenbevio.versioncontrol.intellij.i18n.Localization;
import com.zenbevio.versioncontrol.intellij.ui.tablemodels.PlasticAbstractTableModel;

import java.awt.Component;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.table.TableModel;

public abstract class AsyncTableLoader<T>
{
    /**
     * Called on the worker thread, not the UI thread; a null result is allowed.
     */
    public interface Calculator<T>
    {
        T[] getObjects() throws PlasticException;
    }

    public abstract TableModel createModel(T[] objects);

    /**
     * Suffix of the message keys; for example "branches" gives loading.branches and
     * error.loading.branches.
     */
    public abstract String getObjectsKey();

    /**
     * The placeholder is set synchronously on the caller's thread before the worker starts.
     */
    void loadObjects(final FilteredTable table, final Calculator<T> objectsCalculator, final Component parent)
    {
        table.setTableModel(new LoadingTableModel(Localization.bind("loading." + getObjectsKey())));
        table.updateUI();

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final T[] objects = objectsCalculator.getObjects();
                    // A null result leaves the loading message in the table.
                    if (objects == null)
                        return;

                    // Table updates are posted through invokeLater because the worker thread must
                    // not touch Swing components.
                    runDialogUiAction(parent, new Runnable()
                    {
                        public void run()
                        {
                            table.setTableModel(createModel(objects));
                            table.updateUI();
                        }
                    });

                }
                catch(final PlasticException e)
                {
                    // Only PlasticException is reported; the dialog text combines the error key
                    // with the exception message.
                    runDialogUiAction(parent, new Runnable()
                    {
                        public void run()
                        {
                            Messages.showErrorDialog(
                                    parent,
                                    Localization.bind("error.loading." + getObjectsKey(), e.getMessage()),
                                    Localization.bind("dialog.title.plastic"));
                        }
                    });
                }
            }
        };

        // Each call starts its own thread.
        final Thread loadingFillThread = new Thread(r);
        loadingFillThread.start();
    }

    /**
     * The parent's ModalityState lets the action run while that component's modal dialog is
     * showing.
     */
    private static void runDialogUiAction(
            final Component parent, final Runnable action)
    {
        ApplicationManager.getApplication().invokeLater(
                action,
                ModalityState.stateForComponent(parent));
    }

    /**
     * One-row, one-column model whose every cell returns the message, with an empty header and no
     * icon.
     */
    private static class LoadingTableModel extends PlasticAbstractTableModel
    {
        @Override
        public Icon getIcon()
        {
            return null;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return mMessage;
        }

        private LoadingTableModel(final String message)
        {
            super(Collections.singletonList(Collections.singletonList(message )));
            mMessage = message;
            mColumns = new String[]{ "" };
        }

        private String mMessage;
    }
}
