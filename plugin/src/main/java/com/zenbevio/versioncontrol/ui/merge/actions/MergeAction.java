package com.zenbevio.versioncontrol.ui.merge.actions;

import com.zenbevio.versioncontrol.application.merge.MergeController;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JTree;

/**
 * Base for merge-tree actions fired as Swing action listeners; it holds the tree and controller
 * that subclasses act on.
 */
public abstract class MergeAction implements ActionListener
{
    protected MergeController controller;
    protected JTree tree;
    /**
     * Not set by the constructor; it stays null until a subclass fills it.
     */
    protected List selectedItems;

    public MergeAction(JTree tree, MergeController controller)
    {
        this.controller = controller;
        this.tree = tree;
    }
}
