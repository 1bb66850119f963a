// Stand-in for the IntelliJ platform: the project behind ProjectManager: services created once, their @State kept in .idea.
package com.intellij.openapi.project.impl;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.util.messages.MessageBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectImpl implements Project {
  private final File myBase;
  private final MessageBus myMessageBus = new MessageBus(ApplicationManager.getApplication().getMessageBus());
  private final Map<Class<?>, Object> myServices = new LinkedHashMap<>();
  private volatile boolean myDisposed;

  public ProjectImpl(File base) {
    myBase = base;
  }

  /** Loads the project folder into the VFS and reads the VCS mappings kept in .idea/vcs.xml. */
  public void opened() {
    VirtualFile baseDir = getBaseDir();
    if (baseDir != null) {
      VfsUtilCore.visitChildrenRecursively(baseDir, new VirtualFileVisitor<Object>() {});
    }
    VcsDirtyScopeManager.getInstance(this);
    ProjectLevelVcsManager.getInstance(this).activateLoadedMappings();
  }

  @Override
  public String getName() { return myBase.getName(); }

  @Override
  public String getBasePath() { return myBase.getPath().replace(File.separatorChar, '/'); }

  @Override
  public VirtualFile getBaseDir() { return LocalFileSystem.getInstance().findFileByIoFile(myBase); }

  @Override
  public MessageBus getMessageBus() { return myMessageBus; }

  /** Plug-in services registered in plugin.xml, and the platform's own project services; each created once. */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass) {
    synchronized (myServices) {
      Object service = myServices.get(serviceClass);
      if (service != null || myDisposed) return (T) service;
      service = PluginManagerCore.createService(serviceClass, true, this);
      // Any com.intellij class is built by reflection on first request even if nothing registered
      // it, unlike the platform, which creates only registered or light services.
      if (service == null && serviceClass.getName().startsWith("com.intellij.")) {
        try {
          service = PluginManagerCore.newInstance(serviceClass.getName(), this);
        }
        catch (Exception e) {
          throw new IllegalStateException("Cannot create " + serviceClass.getName(), e);
        }
      }
      if (service == null) return null;
      myServices.put(serviceClass, service);
      ComponentStore.load(service, ideaFolder());
      return (T) service;
    }
  }

  @Override
  public boolean isDefault() { return false; }

  @Override
  public boolean isDisposed() { return myDisposed; }

  @Override
  public boolean isOpen() { return !myDisposed; }

  @Override
  public void save() {
    List<Object> services;
    synchronized (myServices) {
      services = new ArrayList<>(myServices.values());
    }
    ComponentStore.save(services, ideaFolder());
  }

  public File ideaFolder() { return new File(myBase, ".idea"); }

  @Override
  public void dispose() {
    List<Object> services;
    synchronized (myServices) {
      services = new ArrayList<>(myServices.values());
    }
    for (int i = services.size() - 1; i >= 0; i--) {
      if (services.get(i) instanceof Disposable d) d.dispose();
    }
    myDisposed = true;
    myMessageBus.dispose();
  }

  @Override
  public String toString() { return "Project '" + getBasePath() + "'"; }
}
