// Stand-in for the IntelliJ platform: data shared by the parts of one commit.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.util.UserDataHolderBase;

public class CommitContext extends UserDataHolderBase {
}
