// Stand-in for the IntelliJ platform: a modal dialog with a center panel, OK/Cancel, validation and an exit code.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.function.ToIntFunction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
    public static final int NEXT_USER_EXIT_CODE = 2;
    /** How often a test handler is asked again while validation keeps the dialog open. */
    private static final int MAX_TEST_ATTEMPTS = 5;

    private static volatile ToIntFunction<DialogWrapper> ourTestHandler;

    private final Project mProject;
    private final Component mParent;
    private final JPanel mContentPanel = new JPanel(new BorderLayout());
    private final JRootPane mRootPane = new JRootPane();
    private final JLabel mErrorLabel = new JLabel();
    private final Action mOKAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            performOK();
        }
    };
    private final Action mCancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCancelAction();
        }
    };
    private String mTitle = "";
    private int mExitCode = CANCEL_EXIT_CODE;
    private boolean mClosed;
    private JDialog mDialog;

    /**
     * canBeParent is ignored, and a project gives no parent window, so the dialog gets no owner;
     * the platform uses the flag and takes the project's frame as parent.
     */
    protected DialogWrapper(Project project, boolean canBeParent) {
        this(project, null);
    }

    protected DialogWrapper(Project project) {
        this(project, null);
    }

    protected DialogWrapper(boolean canBeParent) {
        this(null, null);
    }

    protected DialogWrapper(Component parent, boolean canBeParent) {
        this(null, parent);
    }

    private DialogWrapper(Project project, Component parent) {
        mProject = project;
        mParent = parent;
        mRootPane.setContentPane(mContentPanel);
        mErrorLabel.setForeground(Color.RED);
    }

    /**
     * Stand-in host API: with a handler set, show() builds nothing on screen and calls the handler,
     * whose result is the exit code (OK validates, then runs doOKAction). Null restores real windows.
     */
    public static void setTestDialogHandler(ToIntFunction<DialogWrapper> handler) {
        ourTestHandler = handler;
    }

    protected abstract JComponent createCenterPanel();

    protected JComponent createNorthPanel() {
        return null;
    }

    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected JComponent createSouthPanel() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) {
            JButton button = new JButton(action);
            if (action == mOKAction)
                mRootPane.setDefaultButton(button);
            buttons.add(button);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(mErrorLabel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);
        return south;
    }

    /** Builds the dialog's panels; subclasses call it at the end of their constructor. */
    protected void init() {
        mContentPanel.removeAll();
        mContentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JComponent north = createNorthPanel();
        if (north != null)
            mContentPanel.add(north, BorderLayout.NORTH);
        JComponent center = createCenterPanel();
        if (center != null)
            mContentPanel.add(center, BorderLayout.CENTER);
        mContentPanel.add(createSouthPanel(), BorderLayout.SOUTH);
    }

    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    protected ValidationInfo doValidate() {
        return null;
    }

    protected Action getOKAction() {
        return mOKAction;
    }

    protected Action getCancelAction() {
        return mCancelAction;
    }

    protected void setOKActionEnabled(boolean enabled) {
        mOKAction.setEnabled(enabled);
    }

    public boolean isOKActionEnabled() {
        return mOKAction.isEnabled();
    }

    protected void setOKButtonText(String text) {
        mOKAction.putValue(Action.NAME, text);
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mDialog != null)
            mDialog.setTitle(title);
    }

    public String getTitle() {
        return mTitle;
    }

    public Project getProject() {
        return mProject;
    }

    /** The panel holding the dialog's content (north, center and button panels). */
    public JComponent getContentPane() {
        return mContentPanel;
    }

    public JComponent getContentPanel() {
        return mContentPanel;
    }

    /** Closes with OK when the OK action is enabled. */
    protected void doOKAction() {
        if (mOKAction.isEnabled())
            close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public final void close(int exitCode) {
        if (mClosed)
            return;
        mExitCode = exitCode;
        mClosed = true;
        if (mDialog != null) {
            mDialog.dispose();
            mDialog = null;
        }
    }

    public int getExitCode() {
        return mExitCode;
    }

    public boolean isOK() {
        return mExitCode == OK_EXIT_CODE;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    /** Shows the dialog modally and returns when it is closed. */
    public void show() {
        mExitCode = CANCEL_EXIT_CODE;
        mClosed = false;
        mErrorLabel.setText("");
        ToIntFunction<DialogWrapper> handler = ourTestHandler;
        if (handler != null) {
            runTestHandler(handler);
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            showWindow();
            return;
        }
        // Off the Swing thread it hops there with invokeAndWait, whereas the platform requires
        // show() to be called on the Swing thread.
        try {
            SwingUtilities.invokeAndWait(this::showWindow);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void runTestHandler(ToIntFunction<DialogWrapper> handler) {
        for (int attempt = 0; attempt < MAX_TEST_ATTEMPTS && !mClosed; attempt++) {
            int exitCode = handler.applyAsInt(this);
            if (mClosed)
                return;
            if (exitCode != OK_EXIT_CODE) {
                close(exitCode);
                return;
            }
            performOK();
        }
        close(CANCEL_EXIT_CODE);
    }

    /** What pressing OK does: validate, show the error and stay open, else doOKAction(). */
    private void performOK() {
        // Validation runs only when OK is pressed; the platform can also validate while the user
        // edits, after initValidation.
        ValidationInfo info = doValidate();
        if (info != null) {
            // The message always goes to the red label beside the buttons; the platform shows it
            // beside info.component when that is set.
            mErrorLabel.setText(info.message);
            if (info.component != null)
                info.component.requestFocusInWindow();
            return;
        }
        mErrorLabel.setText("");
        doOKAction();
    }

    private void showWindow() {
        Window owner = mParent == null ? null : SwingUtilities.getWindowAncestor(mParent);
        mDialog = new JDialog(owner, mTitle, Dialog.ModalityType.APPLICATION_MODAL) {
            @Override
            protected JRootPane createRootPane() {
                return mRootPane;
            }
        };
        JDialog dialog = mDialog;
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                JComponent focused = getPreferredFocusedComponent();
                if (focused != null)
                    focused.requestFocusInWindow();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        if (!mClosed)
            dialog.setVisible(true);
    }
}
