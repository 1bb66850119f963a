// Stand-in for the IntelliJ platform: a revision number.
package com.intellij.openapi.vcs.history;

public interface VcsRevisionNumber extends Comparable<VcsRevisionNumber> {
  VcsRevisionNumber NULL = new VcsRevisionNumber() {
    @Override
    public String asString() { return ""; }

    @Override
    public int compareTo(VcsRevisionNumber o) { return 0; }

    @Override
    public String toString() { return ""; }
  };

  String asString();
}
