// Stand-in for the IntelliJ platform: switches an annotation between merge sources.
package com.intellij.openapi.vcs.annotate;

public interface AnnotationSourceSwitcher {
  boolean mergeSourceAvailable(int lineNumber);
}
