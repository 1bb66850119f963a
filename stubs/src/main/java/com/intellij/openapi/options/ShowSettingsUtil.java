// Stand-in for the IntelliJ platform: shows a settings page in a dialog; OK applies it when modified.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import javax.swing.JComponent;
import java.awt.Dimension;

public class ShowSettingsUtil {
    private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() {
        return ourInstance;
    }

    /** Returns true when the dialog was closed with OK (after a successful apply). */
    public boolean editConfigurable(Project project, Configurable configurable) {
        DialogWrapper dialog = new DialogWrapper(project, true) {
            {
                setTitle(configurable.getDisplayName());
                init();
                configurable.reset();
            }

            @Override
            protected JComponent createCenterPanel() {
                JComponent page = configurable.createComponent();
                page.setPreferredSize(new Dimension(700, 400)); // the IDE's settings window is larger than a page
                return page;
            }

            @Override
            protected void doOKAction() {
                try {
                    if (configurable.isModified())
                        configurable.apply();
                } catch (ConfigurationException e) {
                    Messages.showErrorDialog(project, e.getMessage(), e.getTitle());
                    return;
                }
                super.doOKAction();
            }
        };
        try {
            return dialog.showAndGet();
        } finally {
            configurable.disposeUIResources();
        }
    }
}
