// Stand-in for the IntelliJ platform: a text field with a browse button.
package com.intellij.openapi.ui;

import com.intellij.ui.components.JBTextField;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
    public TextFieldWithBrowseButton() {
        this(new JBTextField(), null);
    }

    public TextFieldWithBrowseButton(JTextField field) {
        this(field, null);
    }

    public TextFieldWithBrowseButton(JTextField field, ActionListener browseActionListener) {
        super(field, browseActionListener);
    }

    public JTextField getTextField() {
        return getChildComponent();
    }

    public String getText() {
        return getTextField().getText();
    }

    public void setText(String text) {
        getTextField().setText(text);
    }

    public void setEditable(boolean editable) {
        getTextField().setEditable(editable);
    }

    public boolean isEditable() {
        return getTextField().isEditable();
    }
}
