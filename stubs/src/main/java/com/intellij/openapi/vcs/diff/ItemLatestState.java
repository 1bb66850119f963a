// Stand-in for the IntelliJ platform: the latest revision of an item and whether it still exists (only named as a type here).
package com.intellij.openapi.vcs.diff;

public class ItemLatestState {
}
