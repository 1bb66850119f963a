// Stand-in for the IntelliJ platform: a file or folder on the local disk; changes made through it are announced to the VFS listeners.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class VirtualFile extends UserDataHolderBase {
  public static final String PROP_NAME = "name";
  public static final String PROP_WRITABLE = "writable";
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  private volatile String myPath;
  // What the VFS last saw on disk; refresh reports the differences.
  boolean myKnownExists;
  boolean myKnownDirectory;
  boolean myKnownWritable;
  long myKnownStamp;
  long myKnownLength;
  Set<String> myKnownChildren;

  VirtualFile(String path) {
    myPath = path;
    takeSnapshot();
  }

  void takeSnapshot() {
    File file = getIoFile();
    myKnownExists = file.exists();
    myKnownDirectory = file.isDirectory();
    myKnownWritable = file.canWrite();
    myKnownStamp = file.lastModified();
    myKnownLength = file.length();
  }

  void setPath(String path) { myPath = path; }

  File getIoFile() { return new File(myPath); }

  Set<String> diskChildNames() {
    String[] names = getIoFile().list();
    return names == null ? new TreeSet<>() : new TreeSet<>(Arrays.asList(names));
  }

  public String getName() {
    int slash = myPath.lastIndexOf('/');
    return slash < 0 || myPath.length() == 1 ? myPath : myPath.substring(slash + 1);
  }

  public String getPath() { return myPath; }

  public String getPresentableUrl() { return getIoFile().getPath(); }

  public Path toNioPath() { return getIoFile().toPath(); }

  public boolean isInLocalFileSystem() { return true; }

  public VirtualFile getParent() {
    int slash = myPath.lastIndexOf('/');
    if (slash < 0 || myPath.length() == 1) return null;
    return LocalFileSystem.getInstance().findFileByPath(slash == 0 ? "/" : myPath.substring(0, slash));
  }

  public boolean exists() { return getIoFile().exists(); }

  /**
   * Valid means it exists on disk now, so an instance becomes valid again if its path reappears;
   * in the platform a deleted VirtualFile stays invalid.
   */
  public boolean isValid() { return exists(); }

  public boolean isDirectory() { return exists() ? getIoFile().isDirectory() : myKnownDirectory; }

  /**
   * This stub reads writable, length and time stamp from disk on each call; the platform returns
   * the values cached at the last refresh.
   */
  public boolean isWritable() { return getIoFile().canWrite(); }

  public long getLength() { return getIoFile().length(); }

  public long getTimeStamp() { return getIoFile().lastModified(); }

  /**
   * Always UTF-8 here; the platform uses the file's detected or configured encoding.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }

  public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFileName(getName()); }

  /** The folder's children as on disk, by name. */
  public VirtualFile[] getChildren() {
    // Lists the disk on every call; the platform returns its cached children until a refresh.
    if (!isDirectory()) return EMPTY_ARRAY;
    Set<String> names = diskChildNames();
    synchronized (this) {
      if (myKnownChildren == null) myKnownChildren = new TreeSet<>(names);
    }
    LocalFileSystem fs = LocalFileSystem.getInstance();
    return names.stream().map(n -> fs.getOrCreate(childPath(n))).sorted(Comparator.comparing(VirtualFile::getName)).toArray(VirtualFile[]::new);
  }

  String childPath(String name) { return myPath.endsWith("/") ? myPath + name : myPath + "/" + name; }

  public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(toNioPath()); }

  public InputStream getInputStream() throws IOException { return Files.newInputStream(toNioPath()); }

  public void setBinaryContent(byte[] content) throws IOException { setBinaryContent(content, -1, -1, null); }

  /**
   * newModificationStamp and newTimeStamp are ignored and no write action is checked, unlike the
   * platform.
   */
  public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp, Object requestor) throws IOException {
    VirtualFileManager.getInstance().fireEvents(List.of(new VFileContentChangeEvent(requestor, this, false)), () -> {
      Files.write(toNioPath(), content);
      takeSnapshot();
    });
  }

  public void setWritable(boolean writable) throws IOException {
    boolean old = isWritable();
    VirtualFileManager.getInstance().fireEvents(List.of(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, old, writable, false)), () -> {
      if (!getIoFile().setWritable(writable)) throw new IOException("Cannot change the writable flag of " + myPath);
      takeSnapshot();
    });
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException { return createChild(requestor, name, false); }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException { return createChild(requestor, name, true); }

  private VirtualFile createChild(Object requestor, String name, boolean directory) throws IOException {
    File child = new File(getIoFile(), name);
    if (child.exists()) throw new IOException("File already exists: " + child);
    VirtualFileManager.getInstance().fireEvents(List.of(new VFileCreateEvent(requestor, this, name, directory, false)), () -> {
      if (directory ? !child.mkdir() : !child.createNewFile()) throw new IOException("Cannot create " + child);
      LocalFileSystem.getInstance().created(this, name);
    });
    return LocalFileSystem.getInstance().getOrCreate(childPath(name));
  }

  public void delete(Object requestor) throws IOException {
    VirtualFileManager.getInstance().fireEvents(List.of(new VFileDeleteEvent(requestor, this, false)), () -> {
      deleteFromDisk(getIoFile());
      LocalFileSystem.getInstance().deleted(this);
    });
  }

  private static void deleteFromDisk(File file) throws IOException {
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) for (File child : children) deleteFromDisk(child);
    Files.delete(file.toPath());
  }

  public void rename(Object requestor, String newName) throws IOException {
    if (newName.equals(getName())) return;
    VirtualFileManager.getInstance().fireEvents(List.of(new VFilePropertyChangeEvent(requestor, this, PROP_NAME, getName(), newName, false)), () -> {
      VirtualFile parent = getParent();
      moveOnDisk(parent, newName);
    });
  }

  public void move(Object requestor, VirtualFile newParent) throws IOException {
    if (newParent.getPath().equals(getParent() == null ? null : getParent().getPath())) return;
    VirtualFileManager.getInstance().fireEvents(List.of(new VFileMoveEvent(requestor, this, newParent)), () -> moveOnDisk(newParent, getName()));
  }

  private void moveOnDisk(VirtualFile newParent, String newName) throws IOException {
    File target = new File(newParent.getIoFile(), newName);
    if (target.exists()) throw new IOException("File already exists: " + target);
    VirtualFile oldParent = getParent();
    String oldName = getName();
    Files.move(toNioPath(), target.toPath());
    LocalFileSystem.getInstance().moved(this, oldParent, oldName, newParent.childPath(newName));
  }

  public void refresh(boolean asynchronous, boolean recursive) { refresh(asynchronous, recursive, null); }

  public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
    LocalFileSystem.getInstance().refreshFiles(List.of(this), asynchronous, recursive, postRunnable);
  }

  @Override
  public String toString() { return "file://" + myPath; }
}
