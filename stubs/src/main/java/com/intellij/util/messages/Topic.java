// Stand-in for the IntelliJ platform: a message-bus topic, one per listener interface.
package com.intellij.util.messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Topic<L> {
  private static final Map<Class<?>, Topic<?>> ourByListener = new ConcurrentHashMap<>();
  private final String myName;
  private final Class<L> myListenerClass;

  public Topic(String name, Class<L> listenerClass) {
    myName = name;
    myListenerClass = listenerClass;
    ourByListener.putIfAbsent(listenerClass, this);
  }

  public Topic(Class<L> listenerClass) { this(listenerClass.getSimpleName(), listenerClass); }

  public static <L> Topic<L> create(String name, Class<L> listenerClass) { return new Topic<>(name, listenerClass); }

  public String getDisplayName() { return myName; }

  public Class<L> getListenerClass() { return myListenerClass; }

  /** The topic declared for a listener interface (used for plugin.xml listeners). */
  public static Topic<?> forListenerClass(Class<?> listenerClass) { return ourByListener.get(listenerClass); }

  @Override
  public String toString() { return myName; }
}
