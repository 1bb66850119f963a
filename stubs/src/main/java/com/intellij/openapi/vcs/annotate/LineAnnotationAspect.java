// Stand-in for the IntelliJ platform: one column of an annotation (author, date, revision ...).
package com.intellij.openapi.vcs.annotate;

public interface LineAnnotationAspect {
  String AUTHOR = "Author";
  String DATE = "Date";
  String REVISION = "Revision";

  String getValue(int line);

  String getTooltipText(int line);

  String getId();

  boolean isShowByDefault();

  default String getDisplayName() { return getId(); }
}
