// Stand-in for the IntelliJ platform: what a change provider may do to the change lists while it reports (nothing, in the stand-in).
package com.intellij.openapi.vcs.changes;

public interface ChangeListManagerGate {
}
