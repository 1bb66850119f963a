// Stand-in for the IntelliJ platform: copies the serializable properties of one bean into another.
package com.intellij.util.xmlb;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {}

  public static <T> void copyBean(T from, T to) {
    for (XmlSerializer.Accessor accessor : XmlSerializer.accessors(from.getClass())) {
      try {
        accessor.set(to, accessor.get(from));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot copy " + accessor.name, e);
      }
    }
  }
}
