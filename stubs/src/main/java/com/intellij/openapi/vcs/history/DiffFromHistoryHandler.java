// Stand-in for the IntelliJ platform: shows diffs between revisions of the history.
package com.intellij.openapi.vcs.history;

public interface DiffFromHistoryHandler {
}
