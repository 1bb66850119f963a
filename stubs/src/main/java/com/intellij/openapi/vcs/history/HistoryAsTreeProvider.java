// Stand-in for the IntelliJ platform: shows a history as a tree.
package com.intellij.openapi.vcs.history;

public interface HistoryAsTreeProvider {
}
