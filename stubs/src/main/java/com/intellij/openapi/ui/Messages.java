// Stand-in for the IntelliJ platform: message and question dialogs (Swing option panes), answered by a TestDialog when one is set.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    private static final String[] OK_OPTIONS = {"OK"};
    private static final String[] YES_NO_CANCEL_OPTIONS = {"Yes", "No", "Cancel"};
    private static final int[] OK_CODES = {OK};
    private static final int[] YES_NO_CANCEL_CODES = {YES, NO, CANCEL};
    private static volatile TestDialog ourTestDialog;

    /** Sets the answerer of every following dialog (null: real dialogs); returns the previous one. */
    public static TestDialog setTestDialog(TestDialog testDialog) {
        TestDialog previous = ourTestDialog;
        ourTestDialog = testDialog;
        return previous;
    }

    public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }
    public static Icon getErrorIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }
    public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }
    public static Icon getInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }

    /**
     * Every Project argument in this stub is dropped and the dialog opens with no parent window,
     * while IntelliJ parents these dialogs to the project's window.
     */
    public static int showMessageDialog(Project project, String message, String title, Icon icon) {
        return show(null, message, title, icon, JOptionPane.PLAIN_MESSAGE, OK_OPTIONS, OK_CODES, OK);
    }

    public static int showMessageDialog(String message, String title, Icon icon) {
        return showMessageDialog((Project) null, message, title, icon);
    }

    public static void showErrorDialog(Project project, String message, String title) {
        show(null, message, title, getErrorIcon(), JOptionPane.ERROR_MESSAGE, OK_OPTIONS, OK_CODES, OK);
    }

    public static void showErrorDialog(Component component, String message, String title) {
        show(component, message, title, getErrorIcon(), JOptionPane.ERROR_MESSAGE, OK_OPTIONS, OK_CODES, OK);
    }

    public static void showErrorDialog(String message, String title) {
        showErrorDialog((Project) null, message, title);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        show(null, message, title, getInformationIcon(), JOptionPane.INFORMATION_MESSAGE, OK_OPTIONS, OK_CODES, OK);
    }

    public static void showInfoMessage(String message, String title) {
        showInfoMessage((Project) null, message, title);
    }

    public static void showWarningDialog(Project project, String message, String title) {
        show(null, message, title, getWarningIcon(), JOptionPane.WARNING_MESSAGE, OK_OPTIONS, OK_CODES, OK);
    }

    public static void showWarningDialog(String message, String title) {
        showWarningDialog((Project) null, message, title);
    }

    /** Returns YES, NO or CANCEL (also when the window is closed). */
    public static int showYesNoCancelDialog(String message, String title, Icon icon) {
        return show(null, message, title, icon, JOptionPane.QUESTION_MESSAGE, YES_NO_CANCEL_OPTIONS, YES_NO_CANCEL_CODES, CANCEL);
    }

    private static int show(Component parent, String message, String title, Icon icon, int type, String[] options, int[] codes, int closedCode) {
        TestDialog testDialog = ourTestDialog;
        if (testDialog != null)
            return testDialog.show(message);
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[" + title + "] " + message);
            return closedCode;
        }
        int[] answer = new int[1];
        Runnable dialog = () -> answer[0] = JOptionPane.showOptionDialog(parent, message, title,
                JOptionPane.DEFAULT_OPTION, type, icon, options, options[0]);
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(dialog);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return closedCode;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return answer[0] >= 0 && answer[0] < codes.length ? codes[answer[0]] : closedCode;
    }
}
