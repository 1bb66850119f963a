// Stand-in for the IntelliJ platform: a version-control system; one instance per project, created from the plug-in's <vcs> extension.
package com.intellij.openapi.vcs;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.annotate.AnnotationProvider;
import com.intellij.openapi.vcs.changes.ChangeProvider;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.rollback.RollbackEnvironment;

public abstract class AbstractVcs {
  protected final Project myProject;
  private final String myName;
  private final VcsKey myKey;

  public AbstractVcs(Project project, String name) {
    myProject = project;
    myName = name;
    myKey = new VcsKey(name);
  }

  public static VcsKey createKey(String name) { return new VcsKey(name); }

  public String getName() { return myName; }

  public abstract String getDisplayName();

  public VcsKey getKeyInstanceMethod() { return myKey; }

  public Project getProject() { return myProject; }

  public void activate() {}

  public void deactivate() {}

  public Configurable getConfigurable() { return null; }

  public ChangeProvider getChangeProvider() { return null; }

  public CheckinEnvironment getCheckinEnvironment() { return null; }

  public RollbackEnvironment getRollbackEnvironment() { return null; }

  public DiffProvider getDiffProvider() { return null; }

  public VcsHistoryProvider getVcsHistoryProvider() { return null; }

  public VcsHistoryProvider getVcsBlockHistoryProvider() { return null; }

  public AnnotationProvider getAnnotationProvider() { return null; }

  public EditFileProvider getEditFileProvider() { return null; }

  @Override
  public String toString() { return myName; }
}
