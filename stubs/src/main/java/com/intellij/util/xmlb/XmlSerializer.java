// Stand-in for the IntelliJ platform: writes a bean's public fields, OptionTag fields and getter/setter properties to XML and reads them back.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.OptionTag;
import com.intellij.util.xmlb.annotations.XCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XmlSerializer {
  private XmlSerializer() {}

  /** A property: a public field, a field marked with OptionTag, or a public getter with its setter. */
  static final class Accessor {
    final String name;
    final Field field;
    final Method getter;
    final Method setter;

    Accessor(String name, Field field, Method getter, Method setter) {
      this.name = name;
      this.field = field;
      this.getter = getter;
      this.setter = setter;
      for (java.lang.reflect.AccessibleObject member : new java.lang.reflect.AccessibleObject[]{field, getter, setter}) {
        if (member != null) member.setAccessible(true);
      }
    }

    Object get(Object bean) throws ReflectiveOperationException { return field != null ? field.get(bean) : getter.invoke(bean); }

    void set(Object bean, Object value) throws ReflectiveOperationException {
      if (field != null) field.set(bean, value);
      else setter.invoke(bean, value);
    }

    Type type() { return field != null ? field.getGenericType() : getter.getGenericReturnType(); }

    AnnotatedElement annotated() { return field != null ? field : getter; }
  }

  static List<Accessor> accessors(Class<?> beanClass) {
    Map<String, Accessor> result = new LinkedHashMap<>();
    for (Field field : beanClass.getFields()) {
      int m = field.getModifiers();
      if (Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isTransient(m)) continue;
      result.put(field.getName(), new Accessor(field.getName(), field, null, null));
    }
    for (Class<?> c = beanClass; c != null; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        OptionTag tag = field.getAnnotation(OptionTag.class);
        if (tag == null || Modifier.isStatic(field.getModifiers())) continue;
        String name = tag.value().isEmpty() ? field.getName() : tag.value();
        result.putIfAbsent(name, new Accessor(name, field, null, null));
      }
    }
    for (Method getter : beanClass.getMethods()) {
      if (Modifier.isStatic(getter.getModifiers()) || getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) continue;
      String n = getter.getName();
      String property;
      if (n.startsWith("get") && n.length() > 3) property = n.substring(3);
      else if (n.startsWith("is") && n.length() > 2 && getter.getReturnType() == boolean.class) property = n.substring(2);
      else continue;
      try {
        Method setter = beanClass.getMethod("set" + property, getter.getReturnType());
        if (Modifier.isStatic(setter.getModifiers())) continue;
        String name = Character.toLowerCase(property.charAt(0)) + property.substring(1);
        result.putIfAbsent(name, new Accessor(name, null, getter, setter));
      }
      catch (NoSuchMethodException ignored) {
      }
    }
    return new ArrayList<>(result.values());
  }

  /**
   * This stub works on W3C DOM and needs a Document to create elements. The platform's
   * XmlSerializer reads and writes JDOM elements and takes no document argument.
   */
  public static Element serialize(Object bean, Document document) {
    Element element = document.createElement(bean.getClass().getSimpleName());
    writeProperties(bean, element);
    return element;
  }

  static void writeProperties(Object bean, Element element) {
    for (Accessor accessor : accessors(bean.getClass())) {
      try {
        Object value = accessor.get(bean);
        if (value == null) continue;
        Element option = element.getOwnerDocument().createElement("option");
        option.setAttribute("name", accessor.name);
        if (!writeValue(value, option)) continue;
        element.appendChild(option);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot read " + accessor.name + " of " + bean.getClass().getName(), e);
      }
    }
  }

  private static boolean writeValue(Object value, Element option) {
    Document document = option.getOwnerDocument();
    if (isScalar(value.getClass())) {
      option.setAttribute("value", value instanceof Enum<?> e ? e.name() : String.valueOf(value));
      return true;
    }
    if (value instanceof Collection<?> || value instanceof Object[]) {
      Element list = document.createElement("list");
      Collection<?> items = value instanceof Collection<?> c ? c : List.of((Object[]) value);
      for (Object item : items) {
        if (item == null) continue;
        Element child = document.createElement("option");
        if (!writeValue(item, child)) continue;
        if (!isScalar(item.getClass())) child = (Element) child.getFirstChild();
        list.appendChild(child);
      }
      option.appendChild(list);
      return true;
    }
    // A Map value writes nothing here, so its option is left out, and on reading a Map field gets
    // null or fails. The platform's serializer writes maps as a map element with one entry per
    // key.
    if (value instanceof Map<?, ?>) return false;
    option.appendChild(serialize(value, document));
    return true;
  }

  private static boolean isScalar(Class<?> c) {
    return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class || c.isEnum();
  }

  public static <T> T deserialize(Element element, Class<T> beanClass) {
    T bean = newInstance(beanClass);
    deserializeInto(bean, element);
    return bean;
  }

  public static void deserializeInto(Object bean, Element element) {
    Map<String, Element> options = new LinkedHashMap<>();
    for (Element option : children(element)) {
      if (option.getTagName().equals("option")) options.put(option.getAttribute("name"), option);
    }
    for (Accessor accessor : accessors(bean.getClass())) {
      Element option = options.get(accessor.name);
      if (option == null) continue;
      try {
        accessor.set(bean, readValue(option, accessor.type(), accessor.annotated()));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot set " + accessor.name + " of " + bean.getClass().getName(), e);
      }
    }
  }

  private static Object readValue(Element option, Type type, AnnotatedElement annotated) {
    Class<?> raw = rawClass(type);
    if (isScalar(raw)) return scalar(option.getAttribute("value"), raw);
    List<Element> nested = children(option);
    if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
      Type elementType = raw.isArray() ? raw.getComponentType()
                         : type instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
      XCollection xc = annotated == null ? null : annotated.getAnnotation(XCollection.class);
      Collection<Object> items = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
      for (Element list : nested) {
        for (Element item : children(list)) {
          if (item.getTagName().equals("option")) items.add(scalar(item.getAttribute("value"), rawClass(elementType)));
          else items.add(deserialize(item, elementClass(item.getTagName(), rawClass(elementType), xc)));
        }
      }
      if (!raw.isArray()) return items;
      Object array = java.lang.reflect.Array.newInstance(raw.getComponentType(), items.size());
      int i = 0;
      for (Object item : items) java.lang.reflect.Array.set(array, i++, item);
      return array;
    }
    return nested.isEmpty() ? null : deserialize(nested.get(0), raw);
  }

  private static Class<?> elementClass(String tag, Class<?> declared, XCollection xc) {
    if (xc != null) {
      for (Class<?> c : xc.elementTypes()) if (c.getSimpleName().equals(tag)) return c;
    }
    return declared;
  }

  private static Object scalar(String text, Class<?> c) {
    if (c == String.class || c == Object.class) return text;
    if (c == boolean.class || c == Boolean.class) return Boolean.parseBoolean(text);
    if (c == int.class || c == Integer.class) return Integer.parseInt(text);
    if (c == long.class || c == Long.class) return Long.parseLong(text);
    if (c == double.class || c == Double.class) return Double.parseDouble(text);
    if (c == float.class || c == Float.class) return Float.parseFloat(text);
    if (c == short.class || c == Short.class) return Short.parseShort(text);
    if (c == byte.class || c == Byte.class) return Byte.parseByte(text);
    if (c == char.class || c == Character.class) return text.charAt(0);
    if (c.isEnum()) {
      for (Object constant : c.getEnumConstants()) if (((Enum<?>) constant).name().equals(text)) return constant;
    }
    return null;
  }

  static Class<?> rawClass(Type type) {
    if (type instanceof Class<?> c) return c;
    if (type instanceof ParameterizedType p) return (Class<?>) p.getRawType();
    return Object.class;
  }

  public static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e) result.add(e);
    }
    return result;
  }

  static <T> T newInstance(Class<T> c) {
    try {
      Constructor<T> constructor = c.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create " + c.getName(), e);
    }
  }
}
