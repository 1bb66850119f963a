// Stand-in for the IntelliJ platform: a folder ("" = the project folder) bound to a VCS by name.
package com.intellij.openapi.vcs;

import java.util.Objects;

public class VcsDirectoryMapping {
  private String myDirectory = "";
  private String myVcs = "";

  public VcsDirectoryMapping() {}

  public VcsDirectoryMapping(String directory, String vcs) {
    myDirectory = directory == null ? "" : directory.replace('\\', '/');
    myVcs = vcs == null ? "" : vcs;
  }

  public String getDirectory() { return myDirectory; }

  public void setDirectory(String directory) { myDirectory = directory; }

  public String getVcs() { return myVcs; }

  public void setVcs(String vcs) { myVcs = vcs; }

  public boolean isDefaultMapping() { return myDirectory.isEmpty(); }

  @Override
  public boolean equals(Object o) { return o instanceof VcsDirectoryMapping m && m.myDirectory.equals(myDirectory) && m.myVcs.equals(myVcs); }

  @Override
  public int hashCode() { return Objects.hash(myDirectory, myVcs); }

  @Override
  public String toString() { return (isDefaultMapping() ? "<Project>" : myDirectory) + " -> " + myVcs; }
}
