/*
 * Builds and drives the settings panel for the cm executable path and the plugin's enabled flag.
 * loadSettings copies the project's PlasticSettings into the controls, isModified compares them
 * back, and saveSettings validates and stores the path before switching the plugin on or off.
 * Because mSettings is assigned only in loadSettings, that method must run before isModified,
 * saveSettings or the browse action. An empty path field stands for the auto-detected default
 * path, which the placeholder shows. The buttons check the executable's version on a pooled
 * thread, test the server connection and launch the setup wizard, each using the field's path or
 * the default when it is empty.
 */
package com.zenbevio.versioncontrol.ui;

import com.codicesoftware.plastic.commands.VersionCommand;
import com.codicesoftware.plastic.commands.WizardCommand;
import com.codicesoftware.plastic.core.PlasticEphemeralShell;
import com.codicesoftware.plastic.core.PlasticException;
import com.codicesoftware.plastic.core.PlasticShell;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zenbevio.versioncontrol.application.PlasticManager;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.utils.Downloader;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Configuration panel.
 */
public class VcsConfigurationPanel {
    private final Project mProject;
    private JPanel mSettingsPanel;
    private JButton mTestCMButton;
    private JButton mTestConnectionButton;
    private JButton mConfigureButton;
    private JLabel mPathToCmLabel;
    private JLabel mUvcsVersionLabel;
    private HyperlinkLabel mRecommendedCmVersionLabel;
    /**
     * Hidden until a version check fails; it then shows that failure's message.
     */
    private JTextArea mErrorTextArea;
    private JCheckBox mEnabledCheckBox;
    /**
     * Null until loadSettings runs.
     */
    private PlasticSettings mSettings;
    private TextFieldWithBrowseButton mCMPathField;

    public VcsConfigurationPanel(Project project) {
        mProject = project;
        // Every control field is assigned inside $$$setupUI$$$, so it must come first, before any
        // texts or listeners are set.
        $$$setupUI$$$();

        // Set the localized texts of the labels and buttons
        mPathToCmLabel.setText(Localization.bind("select.cm.path"));
        mTestCMButton.setText(Localization.bind("cm.path.test"));
        mTestConnectionButton.setText(Localization.bind("cm.path.test.connection"));
        mEnabledCheckBox.setText(Localization.bind("enabled.plugin"));
        mConfigureButton.setText(Localization.bind("wizard.button"));

        // Add hyperlink to recommended version
        var recommendedVersion = PlasticManager.getInstance(mProject).getRecommendedCmVersion();
        // The download hyperlink is added only when a recommended version is known. Otherwise the
        // label keeps the empty text set in the layout.
        if (recommendedVersion != null) {
            mRecommendedCmVersionLabel.setTextWithHyperlink(Localization.bind("cm.recommended.version",
                    recommendedVersion) + " <hyperlink>" + Localization.bind("cm.download.link") +
                    "</hyperlink>");
            mRecommendedCmVersionLabel.setIcon(AllIcons.Actions.Download);
            mRecommendedCmVersionLabel.setIconAtRight(true);
            // Clicking the link downloads the bundle for the same version that the label text
            // names.
            mRecommendedCmVersionLabel.addHyperlinkListener(e -> Downloader.downloadCmBundle(mProject, recommendedVersion));
        }

        // Both components start hidden. The constructor never shows the Configure button again,
        // and the error area is shown only by a failed version check.
        mConfigureButton.setVisible(false);
        mErrorTextArea.setVisible(false);

        // Listeners for UI elements
        mTestCMButton.addActionListener(e -> {
            showUvcsVersion();
        });

        mTestConnectionButton.addActionListener(e -> {
            testServerConnection();
        });

        // On a TextFieldWithBrowseButton this listener fires when the browse button is pressed,
        // not when the user types.
        mCMPathField.addActionListener(e -> {
            selectCmExecutablePath();
        });

        mConfigureButton.addActionListener(e -> {
            try {
                // The wizard gets the effective path, so with an empty field it runs against the
                // auto-detected default.
                WizardCommand.launchWizard(getActualCmPath());
            } catch (Exception ex) {
                Messages.showErrorDialog(Localization.bind("error.wizard", ex.getMessage()),
                        Localization.bind("dialog.title.plastic"));
            }
        });
    }

    public JComponent getPanel() {
        return mSettingsPanel;
    }

    public boolean isModified() {
        // A change to the enabled flag counts as a modification regardless of the path.
        if (mSettings.isEnabled() != mEnabledCheckBox.isSelected()) {
            return true;
        }
        String fieldText = mCMPathField.getText();
        // An empty field means the default path. It is a change only when the stored path is an
        // explicit one. For example, stored default with an empty field gives false, while a
        // stored explicit path with an empty field gives true.
        if (fieldText.isEmpty()) {
            return !mSettings.isDefaultPath();
        }
        // A non-empty field is compared with the stored path as exact text, so even extra spaces
        // count as a change.
        return !mSettings.getCmExePath().equals(fieldText);
    }

    public void loadSettings() {
        // The placeholder is refreshed first, so an empty field shows the current auto-detected
        // path.
        updateAutoDetectedPlaceholder();

        mSettings = PlasticSettings.getSettings(mProject);
        if (mSettings.isDefaultPath()) {
            // If it's the default path, use placeholder instead of setting explicit path
            mCMPathField.setText("");
        } else {
            // Set explicit path
            mCMPathField.setText(mSettings.getCmExePath());
            // Moves the caret to the end so the tail of a long path (the executable name) is
            // visible.
            mCMPathField.getTextField().setCaretPosition(mSettings.getCmExePath().length());
        }
        mEnabledCheckBox.setSelected(mSettings.isEnabled());
    }

    public void saveSettings() {
        // Returning early skips validation, so unchanged settings never produce a warning dialog.
        if (!isModified())
            return;
        // The path is stored before the enabled switch runs, so enabling happens with the newly
        // saved path already in the settings.
        saveCmExecutablePath();
        enabledPlugin();
    }

    /**
     * Checks connection validation
     */
    private void testServerConnection() {
        String currentCmPath = getActualCmPath();

        // Should not be empty
        if (currentCmPath.isEmpty()) {
            Messages.showErrorDialog(Localization.bind("error.cant.testconnect.empty"),
                    Localization.bind("dialog.title.plastic"));
            return;
        }

        // Check connection validation
        try {
            // Unlike the version check, the connection test runs on the calling UI thread. Any
            // exception it throws is reported as a failed test.
            PlasticShell.testConnection(currentCmPath);
        } catch (Exception ex) {
            Messages.showErrorDialog(Localization.bind("error.test.connection", ex.getMessage()),
                    Localization.bind("dialog.title.plastic"));
            return;
        }

        Messages.showInfoMessage(Localization.bind("cm.path.ok"),
                Localization.bind("dialog.title.plastic"));
    }

    /**
     * Show UVCS version in the settings tab.
     */
    private void showUvcsVersion() {
        // The path is read once here, on the UI thread, so edits made while the background check
        // runs don't affect it.
        String currentCmPath = getActualCmPath();

        // Should not be empty
        if (currentCmPath.isEmpty()) {
            Messages.showErrorDialog(Localization.bind("error.cant.testconnect.empty"),
                    Localization.bind("dialog.title.plastic"));
            return;
        }

        // Block the test button and path field while the test is being executed
        mTestCMButton.setEnabled(false);
        mCMPathField.setEnabled(false);
        mUvcsVersionLabel.setIcon(null);
        mUvcsVersionLabel.setText("");
        mErrorTextArea.setVisible(false);

        // The cm invocation runs on a pooled thread so the settings UI is not blocked while it
        // executes. The results are shown on the UI thread, while the settings dialog is open.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // Check version compatibility
                PlasticShell.checkValidClientExecutable(currentCmPath);

                // Get version information
                PlasticEphemeralShell shell = PlasticEphemeralShell.build(currentCmPath);
                VersionCommand cmd = new VersionCommand();
                cmd.execute(shell);

                // Show UVCS version
                ApplicationManager.getApplication().invokeLater(() -> {
                    mUvcsVersionLabel.setText(Localization.bind("cm.uvcs.version", cmd.getVersion()));
                    mUvcsVersionLabel.setIcon(AllIcons.General.InspectionsOK);
                }, ModalityState.any());
            } catch (PlasticException ex) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    mUvcsVersionLabel.setIcon(AllIcons.General.Error);
                    mErrorTextArea.setText(Localization.bind("error.test.cm", ex.getMessage()));
                    mErrorTextArea.setVisible(true);
                }, ModalityState.any());
            } finally {
                // Queued after the success or error update, so the controls are re-enabled only
                // once the result is on screen.
                ApplicationManager.getApplication().invokeLater(() -> {
                    mTestCMButton.setEnabled(true);
                    mCMPathField.setEnabled(true);
                }, ModalityState.any());
            }
        });
    }

    /**
     * Let user select cm
     */
    private void selectCmExecutablePath() {
        // Choosing a file replaces the field text. Cancelling resets the field to the stored path,
        // which discards anything typed since loading.
        File selectedFile = FileBrowser.selectFile(mProject, Localization.bind("select.cm.path.title"),
                Localization.bind("select.cmpath"));
        if (selectedFile != null) {
            mCMPathField.setText(selectedFile.getPath());
        } else {
            mCMPathField.setText(mSettings.getCmExePath());
            mCMPathField.getTextField().setCaretPosition(mSettings.getCmExePath().length());
        }
    }

    /**
     * Saves cm executable path in the settings
     */
    private void saveCmExecutablePath() {
        // The effective path is used, so an empty field stores the default path as the value after
        // it passes validation.
        String cmPath = getActualCmPath();
        if (cmPath.isEmpty()) {
            invalidCmPath(Localization.bind("cm.path.not.empty"), cmPath);
            return;
        }
        try {
            // The path is stored only when validation passes. Otherwise invalidCmPath takes over
            // with the validator's message.
            PlasticShell.checkValidClientExecutable(cmPath);
            mSettings.setCmExePath(cmPath);
        } catch (PlasticException ex) {
            invalidCmPath(Localization.bind("error.test.cm", ex.getMessage()), cmPath);
        }
    }

    /**
     * Gets valid executable path
     *
     * @return if text field is empty, returns the default Plastic path, otherwise returns the field text
     */
    private String getActualCmPath() {
        // For example, an empty field returns PlasticSettings.getDefaultPlasticPath(), while a
        // field holding a path returns that text unchanged.
        String fieldText = mCMPathField.getText();
        if (fieldText.isEmpty()) {
            return PlasticSettings.getDefaultPlasticPath();
        }
        return fieldText;
    }

    /**
     * Show error message
     *
     * @param problem message error
     * @param failedCmPath  executable path if failed
     */
    private void invalidCmPath(String problem, String failedCmPath) {
        // The settings always fall back to the default path. The warning names the path passed as
        // failedCmPath, which is the one that failed.
        mSettings.setCmExePath(PlasticSettings.getDefaultPlasticPath());
        Messages.showWarningDialog(problem + "\n" + Localization.bind("assuming", failedCmPath),
                Localization.bind("dialog.title.plastic"));
    }

    /**
     * Enabled or disabled Plastic SCM
     */
    private void enabledPlugin() {
        // Read before the switch, so the check below can tell whether this save is turning the
        // plugin on.
        boolean wasEnabled = mSettings.isEnabled();

        // Switch enabled for this vcs
        PlasticVcs.getInstance(mProject).setEnabled(mEnabledCheckBox.isSelected());

        // Check connection, only when the user asked to enable the plugin
        if (!wasEnabled && mEnabledCheckBox.isSelected() && !mSettings.isEnabled()) {
            Messages.showErrorDialog(mProject, Localization.bind("error.connection.withoutdetail"),
                    Localization.bind("dialog.title.plastic"));
            mEnabledCheckBox.setSelected(mSettings.isEnabled());
        }
    }

    /**
     * Update placeholder to be includes the absolute path to Plastic CM that is automatically detected
     */
    private void updateAutoDetectedPlaceholder() {
        // The placeholder can only be set on a JBTextField. With any other text field the method
        // does nothing.
        if (mCMPathField.getTextField() instanceof JBTextField jbTextField) {
            jbTextField.getEmptyText().setText(Localization.bind("cm.path.auto.detected")
                    + ": " + PlasticSettings.getDefaultPlasticPath());
        }
    }

    /**
     * Builds the form layout.
     */
    private void $$$setupUI$$$() {
        JPanel mainPanel = new JPanel();
        mSettingsPanel = mainPanel;
        // Six rows by four columns: path controls on row 0, version and error output on row 1, a
        // 10-pixel gap on row 2, the recommended-version link on row 3, the enabled box and
        // connection test on row 4, and the Configure button on row 5.
        mainPanel.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));

        TextFieldWithBrowseButton pathField = new TextFieldWithBrowseButton();
        mCMPathField = pathField;
        mainPanel.add(pathField, new GridConstraints(0, 1, 1, 2, 0, 1, 2, 0, null, null, null));
        mainPanel.add(new Spacer(), new GridConstraints(5, 1, 1, 1, 0, 2, 1, 6, null, null, null));

        JLabel pathLabel = new JLabel();
        mPathToCmLabel = pathLabel;
        // The empty label and check box texts set here are replaced with localized texts by the
        // constructor.
        pathLabel.setText("");
        mainPanel.add(pathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

        JButton testCmButton = new JButton();
        mTestCMButton = testCmButton;
        testCmButton.setText("Test command");
        testCmButton.setMnemonic('T');
        testCmButton.setDisplayedMnemonicIndex(0);
        mainPanel.add(testCmButton, new GridConstraints(0, 3, 1, 1, 4, 0, 0, 0, null, null, null));

        JCheckBox enabledBox = new JCheckBox();
        mEnabledCheckBox = enabledBox;
        enabledBox.setText("");
        mainPanel.add(enabledBox, new GridConstraints(4, 0, 1, 3, 8, 0, 0, 0, null, null, null));

        JLabel versionLabel = new JLabel();
        mUvcsVersionLabel = versionLabel;
        versionLabel.setText("");
        mainPanel.add(versionLabel, new GridConstraints(1, 1, 1, 1, 1, 1, 0, 0, null, null, null));

        JTextArea errorArea = new JTextArea();
        mErrorTextArea = errorArea;
        errorArea.setEditable(false);
        errorArea.setFocusable(false);
        errorArea.setLineWrap(true);
        errorArea.setWrapStyleWord(true);
        // The error area fills its cell and wraps at word boundaries, so long cm messages stay
        // within column 2.
        mainPanel.add(errorArea, new GridConstraints(1, 2, 1, 1, 0, 3, 2, 3, null, null, null));

        JButton configureButton = new JButton();
        mConfigureButton = configureButton;
        configureButton.setText("Configure Client");
        configureButton.setMnemonic('C');
        configureButton.setDisplayedMnemonicIndex(0);
        mainPanel.add(configureButton, new GridConstraints(5, 3, 1, 1, 4, 0, 0, 0, null, null, null));

        JButton testConnectionButton = new JButton();
        mTestConnectionButton = testConnectionButton;
        testConnectionButton.setText("Test Connection");
        mainPanel.add(testConnectionButton, new GridConstraints(4, 1, 1, 3, 4, 0, 0, 0, null, null, null));

        mainPanel.add(new Spacer(),
                new GridConstraints(2, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 10), new Dimension(-1, 10), null));

        HyperlinkLabel recommendedLabel = new HyperlinkLabel();
        mRecommendedCmVersionLabel = recommendedLabel;
        recommendedLabel.setText("");
        mainPanel.add(recommendedLabel, new GridConstraints(3, 0, 1, 4, 8, 0, 0, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return mSettingsPanel;
    }

}
