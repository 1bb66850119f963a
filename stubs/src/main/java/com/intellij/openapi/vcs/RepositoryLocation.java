// Stand-in for the IntelliJ platform: where a revision lives in the repository.
package com.intellij.openapi.vcs;

public interface RepositoryLocation {
  String toPresentableString();

  String getKey();
}
