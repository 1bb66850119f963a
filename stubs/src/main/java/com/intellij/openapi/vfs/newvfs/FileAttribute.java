// Stand-in for the IntelliJ platform: bytes kept per file by id and version (in memory, for the life of the VirtualFile).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FileAttribute {
  private static final Map<String, Map<VirtualFile, byte[]>> ourValues = new ConcurrentHashMap<>();
  private final String myKey;

  /**
   * The fixedSize argument is ignored in this stub; the platform uses it when choosing how to
   * store the attribute's bytes.
   */
  public FileAttribute(String id, int version, boolean fixedSize) {
    myKey = id + "@" + version;
  }

  public FileAttribute(String id) { this(id, 0, false); }

  public byte[] readAttributeBytes(VirtualFile file) throws IOException {
    Map<VirtualFile, byte[]> values = values();
    synchronized (values) {
      byte[] bytes = values.get(file);
      return bytes == null ? null : bytes.clone();
    }
  }

  public void writeAttributeBytes(VirtualFile file, byte[] bytes) throws IOException {
    Map<VirtualFile, byte[]> values = values();
    synchronized (values) {
      if (bytes == null) values.remove(file);
      else values.put(file, bytes.clone());
    }
  }

  private Map<VirtualFile, byte[]> values() { return ourValues.computeIfAbsent(myKey, k -> new WeakHashMap<>()); }
}
