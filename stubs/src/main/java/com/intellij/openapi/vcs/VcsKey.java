// Stand-in for the IntelliJ platform: the key of a VCS, equal for equal names.
package com.intellij.openapi.vcs;

public final class VcsKey {
  private final String myName;

  VcsKey(String name) { myName = name; }

  public String getName() { return myName; }

  @Override
  public boolean equals(Object o) { return o instanceof VcsKey k && k.myName.equals(myName); }

  @Override
  public int hashCode() { return myName.hashCode(); }

  @Override
  public String toString() { return myName; }
}
