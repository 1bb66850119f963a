// Stand-in for the IntelliJ platform: the name of an extension point; its extensions come from the loaded plug-in descriptors.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginManagerCore;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) { myName = name; }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  public String getName() { return myName; }

  public List<T> getExtensionList() { return PluginManagerCore.getExtensions(myName); }
}
