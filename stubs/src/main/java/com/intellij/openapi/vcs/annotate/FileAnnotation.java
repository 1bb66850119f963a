// Stand-in for the IntelliJ platform: the annotation of a file: per line, the revision, date and author.
package com.intellij.openapi.vcs.annotate;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Date;
import java.util.List;

public abstract class FileAnnotation {
  private final Project myProject;

  protected FileAnnotation(Project project) { myProject = project; }

  public Project getProject() { return myProject; }

  public abstract void dispose();

  public abstract LineAnnotationAspect[] getAspects();

  public abstract String getToolTip(int lineNumber);

  public abstract String getAnnotatedContent();

  public abstract VcsRevisionNumber getLineRevisionNumber(int lineNumber);

  public abstract Date getLineDate(int lineNumber);

  public abstract VcsRevisionNumber originalRevision(int lineNumber);

  public abstract VcsRevisionNumber getCurrentRevision();

  public abstract List<VcsFileRevision> getRevisions();

  public abstract int getLineCount();

  public AnnotationSourceSwitcher getAnnotationSourceSwitcher() { return null; }

  public VirtualFile getFile() { return null; }
}
