// Stand-in for the IntelliJ platform: told when the VCS directory mappings change.
package com.intellij.openapi.vcs;

@FunctionalInterface
public interface VcsListener {
  void directoryMappingChanged();
}
