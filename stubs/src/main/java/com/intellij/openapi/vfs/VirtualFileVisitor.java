// Stand-in for the IntelliJ platform: visits a folder tree; visitFile returning false skips the children.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static class Option {
    private Option() {}
  }

  public static final class Result {
    public static final Result CONTINUE = new Result();
    public static final Result SKIP_CHILDREN = new Result();

    private Result() {}
  }

  protected VirtualFileVisitor(Option... options) {}

  public boolean visitFile(VirtualFile file) { return true; }
}
