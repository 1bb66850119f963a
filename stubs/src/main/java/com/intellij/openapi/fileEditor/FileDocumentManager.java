// Stand-in for the IntelliJ platform: open documents; the stand-in has no editor, so everything is always saved.
package com.intellij.openapi.fileEditor;

public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();

  public static FileDocumentManager getInstance() { return ourInstance; }

  public void saveAllDocuments() {}
}
