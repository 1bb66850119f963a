package com.zenbevio.versioncontrol.intellij.ui.checkout;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;

/**
 * One card of the checkout wizard. The context hands the step's choices to the later steps.
 */
public abstract class CloneStep<T> {

    public abstract JComponent getComponent();

    public abstract void loadData();

    public abstract T getContext();

    /**
     * Loads the step's data each time its card is shown.
     */
    protected ComponentListener createVisibilityListener() {
        return new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                loadData();
            }
        };
    }
}
