package com.zenbevio.versioncontrol.ui;

import javax.swing.JPopupMenu;

/** Asked by FilteredTable before its context menu shows; true lets the menu show. */
public interface PlasticMenuListener {
  boolean menuAboutToShow(JPopupMenu menu, Object selectedObject);
}
