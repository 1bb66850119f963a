// Stand-in for the IntelliJ platform: a component with a browse button beside it.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
    private final Comp mComponent;
    /**
     * A plain JButton labelled with three dots, where the platform uses a fixed-size button with
     * an icon.
     */
    private final JButton mBrowseButton = new JButton("...");

    public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
        super(new BorderLayout(2, 0));
        mComponent = component;
        add(component, BorderLayout.CENTER);
        add(mBrowseButton, BorderLayout.EAST);
        if (browseActionListener != null)
            mBrowseButton.addActionListener(browseActionListener);
    }

    public final Comp getChildComponent() {
        return mComponent;
    }

    public JButton getButton() {
        return mBrowseButton;
    }

    /** The listener runs when the browse button is pressed. */
    public void addActionListener(ActionListener listener) {
        mBrowseButton.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        mBrowseButton.removeActionListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mBrowseButton.setEnabled(enabled);
        mComponent.setEnabled(enabled);
    }
}
