// Stand-in for the IntelliJ platform: something that releases its resources when its parent goes away.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
