// Stand-in for the IntelliJ platform: the local disk seen through VirtualFiles (one instance per path) and its refresh.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem {
  private static final Logger LOG = Logger.getInstance(LocalFileSystem.class);
  private static final LocalFileSystem ourInstance = new LocalFileSystem();
  private final Map<String, VirtualFile> myFiles = new ConcurrentHashMap<>();
  private final Object myRefreshLock = new Object();

  public static LocalFileSystem getInstance() { return ourInstance; }

  static String normalize(String path) {
    return Paths.get(path.isEmpty() ? "/" : path).toAbsolutePath().normalize().toString().replace(File.separatorChar, '/');
  }

  VirtualFile getOrCreate(String path) { return myFiles.computeIfAbsent(normalize(path), VirtualFile::new); }

  public VirtualFile findFileByPath(String path) {
    String normalized = normalize(path);
    // This stub checks the disk on every call, so a file deleted since the last refresh gives
    // null; the platform answers from its cached VFS until a refresh.
    return new File(normalized).exists() ? getOrCreate(normalized) : null;
  }

  public VirtualFile findFileByIoFile(File file) { return findFileByPath(file.getPath()); }

  public VirtualFile refreshAndFindFileByPath(String path) {
    File parent = new File(normalize(path)).getParentFile();
    VirtualFile parentFile = parent == null ? null : myFiles.get(normalize(parent.getPath()));
    if (parentFile != null) refreshFiles(List.of(parentFile));
    return findFileByPath(path);
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) { return refreshAndFindFileByPath(file.getPath()); }

  /** Re-reads the files (a folder: its list of children) and announces what changed on disk. */
  public void refreshFiles(Iterable<? extends VirtualFile> files) { refreshFiles(files, false, false, null); }

  public void refreshFiles(Iterable<? extends VirtualFile> files, boolean async, boolean recursive, Runnable postRunnable) {
    List<VirtualFile> roots = new ArrayList<>();
    files.forEach(roots::add);
    // Events here fire on the calling or pooled thread with no write action, unlike the platform,
    // which delivers refresh events inside a write action.
    Runnable work = () -> {
      synchronized (myRefreshLock) {
        List<VFileEvent> events = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        synchronized (VirtualFileManager.getInstance().myChangeLock) {
          for (VirtualFile root : roots) collect(root, recursive, 0, events, seen);
        }
        try {
          VirtualFileManager.getInstance().fireEvents(events, () -> applyRefresh(events));
        }
        catch (IOException e) {
          LOG.error(e);
        }
      }
      if (postRunnable != null) {
        if (async) ApplicationManager.getApplication().invokeLater(postRunnable);
        else postRunnable.run();
      }
    };
    if (async) ApplicationManager.getApplication().executeOnPooledThread(work);
    else work.run();
  }

  /** Refreshes every file the VFS knows. */
  public void refresh(boolean asynchronous) { refreshAll(asynchronous, null); }

  void refreshAll(boolean asynchronous, Runnable postRunnable) {
    List<VirtualFile> all = new ArrayList<>(myFiles.values());
    all.sort((a, b) -> a.getPath().compareTo(b.getPath()));
    refreshFiles(all, asynchronous, true, postRunnable);
  }

  private void collect(VirtualFile file, boolean recursive, int depth, List<VFileEvent> events, Set<String> seen) {
    if (!seen.add(file.getPath())) return;
    File io = file.getIoFile();
    if (!io.exists()) {
      if (file.myKnownExists && !underDeleted(file.getPath(), events)) events.add(new VFileDeleteEvent(null, file, true));
      return;
    }
    if (io.canWrite() != file.myKnownWritable) {
      events.add(new VFilePropertyChangeEvent(null, file, VirtualFile.PROP_WRITABLE, file.myKnownWritable, io.canWrite(), true));
    }
    if (!io.isDirectory()) {
      if (io.lastModified() != file.myKnownStamp || io.length() != file.myKnownLength) events.add(new VFileContentChangeEvent(null, file, true));
      return;
    }
    if (!recursive && depth > 0) return;
    Set<String> known;
    synchronized (file) {
      known = file.myKnownChildren == null ? null : new TreeSet<>(file.myKnownChildren);
    }
    if (known == null) return;
    Set<String> disk = file.diskChildNames();
    for (String name : known) {
      if (!disk.contains(name)) {
        VirtualFile child = getOrCreate(file.childPath(name));
        seen.add(child.getPath());
        if (!underDeleted(child.getPath(), events)) events.add(new VFileDeleteEvent(null, child, true));
      }
    }
    for (String name : disk) {
      if (!known.contains(name)) events.add(new VFileCreateEvent(null, file, name, new File(io, name).isDirectory(), true));
    }
    for (String name : disk) {
      VirtualFile child = known.contains(name) ? myFiles.get(file.childPath(name)) : null;
      if (child != null) collect(child, recursive, depth + 1, events, seen);
    }
  }

  private static boolean underDeleted(String path, List<VFileEvent> events) {
    for (VFileEvent e : events) {
      if (e instanceof VFileDeleteEvent && (path.equals(e.getPath()) || path.startsWith(e.getPath() + "/"))) return true;
    }
    return false;
  }

  private void applyRefresh(List<VFileEvent> events) {
    for (VFileEvent event : events) {
      if (event instanceof VFileCreateEvent create) {
        VirtualFile child = created(create.getParent(), create.getChildName());
        if (create.isDirectory()) VfsUtilCore.visitChildrenRecursively(child, new VirtualFileVisitor<Object>() {});
      }
      else if (event instanceof VFileDeleteEvent) deleted(event.getFile());
      else event.getFile().takeSnapshot();
    }
  }

  VirtualFile created(VirtualFile parent, String name) {
    synchronized (parent) {
      if (parent.myKnownChildren != null) parent.myKnownChildren.add(name);
    }
    VirtualFile child = getOrCreate(parent.childPath(name));
    child.takeSnapshot();
    synchronized (child) {
      if (child.isDirectory() && child.myKnownChildren == null) child.myKnownChildren = child.diskChildNames();
    }
    return child;
  }

  void deleted(VirtualFile file) {
    VirtualFile parent = myFiles.get(parentPath(file.getPath()));
    if (parent != null) {
      synchronized (parent) {
        if (parent.myKnownChildren != null) parent.myKnownChildren.remove(file.getName());
      }
    }
    String path = file.getPath();
    myFiles.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
    file.takeSnapshot();
  }

  void moved(VirtualFile file, VirtualFile oldParent, String oldName, String newPath) {
    if (oldParent != null) {
      synchronized (oldParent) {
        if (oldParent.myKnownChildren != null) oldParent.myKnownChildren.remove(oldName);
      }
    }
    String oldPath = file.getPath();
    for (String p : new ArrayList<>(myFiles.keySet())) {
      if (!p.equals(oldPath) && !p.startsWith(oldPath + "/")) continue;
      VirtualFile moved = myFiles.remove(p);
      if (moved == null) continue;
      moved.setPath(newPath + p.substring(oldPath.length()));
      myFiles.put(moved.getPath(), moved);
    }
    VirtualFile newParent = myFiles.get(parentPath(newPath));
    if (newParent != null) {
      synchronized (newParent) {
        if (newParent.myKnownChildren != null) newParent.myKnownChildren.add(file.getName());
      }
    }
    file.takeSnapshot();
  }

  private static String parentPath(String path) {
    int slash = path.lastIndexOf('/');
    return slash <= 0 ? "/" : path.substring(0, slash);
  }
}
