// Stand-in for the IntelliJ platform: tells binary files from text files by their extension.
package com.intellij.openapi.fileTypes;

import java.util.Set;

public class FileTypeManager {
  private static final FileTypeManager ourInstance = new FileTypeManager();
  private static final Set<String> BINARY_EXTENSIONS = Set.of("png", "jpg", "jpeg", "gif", "bmp", "ico", "tif", "tiff", "webp",
    "zip", "jar", "war", "ear", "gz", "tgz", "bz2", "xz", "7z", "rar", "class", "exe", "dll", "so", "dylib", "bin", "o", "a", "lib",
    "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "mp3", "mp4", "wav", "avi", "mov", "ttf", "otf", "woff", "woff2", "psd", "dat");
  public static final FileType PLAIN_TEXT = new SimpleFileType("PLAIN_TEXT", false);
  public static final FileType BINARY = new SimpleFileType("BINARY", true);

  public static FileTypeManager getInstance() { return ourInstance; }

  public FileType getFileTypeByFileName(String fileName) {
    int dot = fileName.lastIndexOf('.');
    String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    // A missing or unlisted extension gives PLAIN_TEXT; the platform gives its unknown file type,
    // which counts as binary.
    return BINARY_EXTENSIONS.contains(extension) ? BINARY : PLAIN_TEXT;
  }

  private record SimpleFileType(String getName, boolean isBinary) implements FileType {}
}
