// Stand-in for the IntelliJ platform: the project's VCS directory mappings (kept in .idea/vcs.xml), the VCS instances and which are active.
package com.intellij.openapi.vcs;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.XCollection;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@State(name = "VcsDirectoryMappings", storages = @Storage("vcs.xml"))
public class ProjectLevelVcsManager implements PersistentStateComponent<ProjectLevelVcsManager.MappingList>, Disposable {
  public static final Topic<VcsListener> VCS_CONFIGURATION_CHANGED = new Topic<>("VCS configuration changed", VcsListener.class);
  private final Project myProject;
  private final Map<String, AbstractVcs> myVcses = new LinkedHashMap<>();
  private final Set<AbstractVcs> myActiveVcses = new LinkedHashSet<>();
  private final Map<VcsConfiguration.StandardConfirmation, VcsShowConfirmationOption> myConfirmations = new EnumMap<>(VcsConfiguration.StandardConfirmation.class);
  private volatile List<VcsDirectoryMapping> myMappings = List.of();
  private final Map<VcsDirectoryMapping, VirtualFile> myLastRoots = new ConcurrentHashMap<>();

  public static class MappingList {
    @XCollection(elementTypes = VcsDirectoryMapping.class)
    public List<VcsDirectoryMapping> mappings = new ArrayList<>();
  }

  public ProjectLevelVcsManager(Project project) { myProject = project; }

  public static ProjectLevelVcsManager getInstance(Project project) { return project.getService(ProjectLevelVcsManager.class); }

  /** The project's instance of the VCS registered under that name by a plug-in's <vcs> extension, or null. */
  public synchronized AbstractVcs findVcsByName(String name) {
    if (name == null || name.isEmpty()) return null;
    AbstractVcs vcs = myVcses.get(name);
    if (vcs != null) return vcs;
    for (Map<String, String> element : PluginManagerCore.getExtensionElements("com.intellij.vcs")) {
      if (!name.equals(element.get("name"))) continue;
      try {
        vcs = (AbstractVcs) PluginManagerCore.newInstance(element.get("vcsClass"), myProject);
      }
      catch (Exception e) {
        throw new IllegalStateException("Cannot create VCS " + name, e);
      }
      myVcses.put(name, vcs);
      return vcs;
    }
    return null;
  }

  public List<VcsDirectoryMapping> getDirectoryMappings() { return new ArrayList<>(myMappings); }

  /** Replaces the mappings, activates the VCSs now mapped, deactivates the others, fires VCS_CONFIGURATION_CHANGED, marks everything dirty. */
  public void setDirectoryMappings(List<VcsDirectoryMapping> mappings) {
    myLastRoots.clear();
    myMappings = List.copyOf(mappings);
    updateActiveVcses();
    mappingsChanged();
  }

  /** Activates the VCSs of the mappings loaded with the project. */
  public void activateLoadedMappings() {
    if (myMappings.isEmpty()) return;
    updateActiveVcses();
    mappingsChanged();
  }

  private void mappingsChanged() {
    myProject.getMessageBus().syncPublisher(VCS_CONFIGURATION_CHANGED).directoryMappingChanged();
    VcsDirtyScopeManager.getInstance(myProject).markEverythingDirty();
  }

  private void updateActiveVcses() {
    Set<AbstractVcs> wanted = new LinkedHashSet<>();
    for (VcsDirectoryMapping mapping : myMappings) {
      AbstractVcs vcs = findVcsByName(mapping.getVcs());
      if (vcs != null) wanted.add(vcs);
    }
    List<AbstractVcs> toDeactivate = new ArrayList<>();
    List<AbstractVcs> toActivate = new ArrayList<>();
    synchronized (myActiveVcses) {
      for (AbstractVcs vcs : myActiveVcses) if (!wanted.contains(vcs)) toDeactivate.add(vcs);
      for (AbstractVcs vcs : wanted) if (!myActiveVcses.contains(vcs)) toActivate.add(vcs);
      myActiveVcses.removeAll(toDeactivate);
      myActiveVcses.addAll(toActivate);
    }
    for (AbstractVcs vcs : toDeactivate) vcs.deactivate();
    for (AbstractVcs vcs : toActivate) vcs.activate();
  }

  public boolean checkVcsIsActive(AbstractVcs vcs) {
    synchronized (myActiveVcses) {
      return myActiveVcses.contains(vcs);
    }
  }

  public boolean checkVcsIsActive(String vcsName) { return checkVcsIsActive(findVcsByName(vcsName)); }

  public AbstractVcs[] getAllActiveVcss() {
    synchronized (myActiveVcses) {
      return myActiveVcses.toArray(new AbstractVcs[0]);
    }
  }

  /** The active VCS of the mapping with the deepest folder holding the file, or null. */
  public AbstractVcs getVcsFor(VirtualFile file) { return file == null ? null : getVcsFor(file.getPath()); }

  public AbstractVcs getVcsFor(FilePath path) { return path == null ? null : getVcsFor(path.getPath()); }

  private AbstractVcs getVcsFor(String path) {
    VcsDirectoryMapping best = null;
    int bestLength = -1;
    for (VcsDirectoryMapping mapping : myMappings) {
      String directory = directoryOf(mapping);
      if ((path.equals(directory) || path.startsWith(directory.endsWith("/") ? directory : directory + "/")) && directory.length() > bestLength) {
        best = mapping;
        bestLength = directory.length();
      }
    }
    AbstractVcs vcs = best == null ? null : findVcsByName(best.getVcs());
    return vcs != null && checkVcsIsActive(vcs) ? vcs : null;
  }

  private String directoryOf(VcsDirectoryMapping mapping) {
    String directory = mapping.isDefaultMapping() ? myProject.getBasePath() : mapping.getDirectory();
    return Paths.get(directory).toAbsolutePath().normalize().toString().replace(File.separatorChar, '/');
  }

  /** The folders mapped to the VCS that exist; one deleted since it was last seen stays a root until the mappings change. */
  public VirtualFile[] getRootsUnderVcs(AbstractVcs vcs) {
    Set<VirtualFile> roots = new LinkedHashSet<>();
    for (VcsDirectoryMapping mapping : myMappings) {
      if (vcs == null || !mapping.getVcs().equals(vcs.getName())) continue;
      VirtualFile root = LocalFileSystem.getInstance().findFileByPath(directoryOf(mapping));
      if (root != null) myLastRoots.put(mapping, root);
      else root = myLastRoots.get(mapping);
      if (root != null) roots.add(root);
    }
    return roots.toArray(new VirtualFile[0]);
  }

  public boolean checkAllFilesAreUnder(AbstractVcs vcs, VirtualFile[] files) {
    if (files == null) return false;
    for (VirtualFile file : files) {
      if (getVcsFor(file) != vcs) return false;
    }
    return true;
  }

  /** Shared per project and confirmation; SHOW_CONFIRMATION until setValue changes it. */
  public VcsShowConfirmationOption getStandardConfirmation(VcsConfiguration.StandardConfirmation option, AbstractVcs vcs) {
    // These values live only in memory and are lost when the project closes, whereas IntelliJ
    // saves these confirmation settings with the project.
    synchronized (myConfirmations) {
      return myConfirmations.computeIfAbsent(option, o -> new VcsShowConfirmationOption() {
        private volatile Value myValue = Value.SHOW_CONFIRMATION;

        @Override
        public Value getValue() { return myValue; }

        @Override
        public void setValue(Value value) { myValue = value; }
      });
    }
  }

  @Override
  public MappingList getState() {
    MappingList state = new MappingList();
    state.mappings.addAll(myMappings);
    return state;
  }

  /**
   * Loading only stores the mappings and activates nothing until activateLoadedMappings is called,
   * whereas IntelliJ activates the VCSs of the loaded mappings itself when the project opens.
   */
  @Override
  public void loadState(MappingList state) { myMappings = List.copyOf(state.mappings); }

  @Override
  public void dispose() {
    List<AbstractVcs> active;
    synchronized (myActiveVcses) {
      active = new ArrayList<>(myActiveVcses);
      myActiveVcses.clear();
    }
    for (AbstractVcs vcs : active) vcs.deactivate();
  }
}
