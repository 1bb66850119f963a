// Stand-in for the IntelliJ platform: tells which files a VCS should ignore.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;

import java.util.Set;

public interface IgnoredFileProvider {
  ExtensionPointName<IgnoredFileProvider> IGNORE_FILE = ExtensionPointName.create("com.intellij.ignoredFileProvider");

  boolean isIgnoredFile(Project project, FilePath filePath);

  Set<IgnoredFileDescriptor> getIgnoredFiles(Project project);

  String getIgnoredGroupDescription();
}
