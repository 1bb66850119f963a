/*
 * Loads each plugin icon once, when the class is first used, from SVG resources looked up relative
 * to IconFactory, and exposes them as shared static constants. The constants fall into three
 * groups: object types, pending file changes and overlays.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class IconFactory {

  public static final Icon RepositoryIcon =
      IconLoader.findIcon("/icons/repository.svg", IconFactory.class);
  public static final Icon WorkspaceIcon =
      IconLoader.findIcon("/icons/workspace.svg", IconFactory.class);
  public static final Icon LabelIcon = IconLoader.findIcon("/icons/label.svg", IconFactory.class);
  public static final Icon BranchIcon =
      IconLoader.findIcon("/icons/branch.svg", IconFactory.class);
  public static final Icon ChangesetIcon =
      IconLoader.findIcon("/icons/changeset.svg", IconFactory.class);
  public static final Icon FolderIcon =
      IconLoader.findIcon("/icons/folder.svg", IconFactory.class);

  /**
   * Icons for the four kinds of pending change on a file: added, changed, deleted and moved.
   */
  public static final Icon FileAddedIcon =
      IconLoader.findIcon("/icons/pending_changes/added.svg", IconFactory.class);
  public static final Icon FileChangedIcon =
      IconLoader.findIcon("/icons/pending_changes/changed.svg", IconFactory.class);
  public static final Icon FileDeletedIcon =
      IconLoader.findIcon("/icons/pending_changes/deleted.svg", IconFactory.class);
  public static final Icon FileMovedIcon =
      IconLoader.findIcon("/icons/pending_changes/moved.svg", IconFactory.class);

  /**
   * Taken from the overlays resource folder, separate from the object and file-change icons above.
   */
  public static final Icon OkOverlay =
      IconLoader.findIcon("/icons/overlays/ok.svg", IconFactory.class);
  public static final Icon WarningOverlay =
      IconLoader.findIcon("/icons/overlays/warning.svg", IconFactory.class);
}
