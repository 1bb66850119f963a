// Stand-in for the IntelliJ platform: a text field that shows a grey hint while empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
    private final StatusText mEmptyText = new StatusText(this) {
    };

    public JBTextField() {
    }

    public JBTextField(String text) {
        super(text);
    }

    public StatusText getEmptyText() {
        return mEmptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String hint = mEmptyText.getText();
        if (getText().isEmpty() && hint != null && !hint.isEmpty()) {
            Insets insets = getInsets();
            g.setColor(Color.GRAY);
            g.drawString(hint, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
