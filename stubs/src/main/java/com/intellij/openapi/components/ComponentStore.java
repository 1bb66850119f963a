// Stand-in for the IntelliJ platform: loads and saves the @State of persistent components as XML files in a folder.
package com.intellij.openapi.components;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.xmlb.XmlSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

public final class ComponentStore {
  private static final Logger LOG = Logger.getInstance(ComponentStore.class);

  private ComponentStore() {}

  /** Storage "$WORKSPACE_FILE$" is workspace.xml, "$PROJECT_FILE$" misc.xml, anything else that file name. */
  public static File storageFile(File folder, State state) {
    String value = state.storages().length == 0 ? "" : state.storages()[0].value();
    if (value.isEmpty() || value.equals("$PROJECT_FILE$")) value = "misc.xml";
    if (value.equals("$WORKSPACE_FILE$")) value = "workspace.xml";
    return new File(folder, value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void load(Object component, File folder) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null || !(component instanceof PersistentStateComponent psc)) return;
    File file = storageFile(folder, state);
    Element element = file.isFile() ? findComponent(read(file), state.name()) : null;
    if (element == null) {
      psc.noStateLoaded();
      return;
    }
    try {
      Element bean = XmlSerializer.children(element).stream().filter(e -> !e.getTagName().equals("option")).findFirst().orElse(element);
      psc.loadState(XmlSerializer.deserialize(bean, stateClass(component.getClass())));
    }
    catch (RuntimeException e) {
      LOG.error("Cannot load state of " + state.name(), e);
    }
  }

  public static void save(Collection<?> components, File folder) {
    Map<File, List<Object>> byFile = new LinkedHashMap<>();
    for (Object component : components) {
      State state = component.getClass().getAnnotation(State.class);
      if (state != null && component instanceof PersistentStateComponent<?>) {
        byFile.computeIfAbsent(storageFile(folder, state), f -> new ArrayList<>()).add(component);
      }
    }
    for (Map.Entry<File, List<Object>> entry : byFile.entrySet()) {
      File file = entry.getKey();
      Document document = file.isFile() ? read(file) : newDocument();
      for (Object component : entry.getValue()) {
        String name = component.getClass().getAnnotation(State.class).name();
        Element old = findComponent(document, name);
        if (old != null) old.getParentNode().removeChild(old);
        Object value = ((PersistentStateComponent<?>) component).getState();
        if (value == null) continue;
        Element element = document.createElement("component");
        element.setAttribute("name", name);
        element.appendChild(XmlSerializer.serialize(value, document));
        document.getDocumentElement().appendChild(element);
      }
      write(document, file);
    }
  }

  static Class<?> stateClass(Class<?> componentClass) {
    for (Class<?> c = componentClass; c != null; c = c.getSuperclass()) {
      for (Type type : c.getGenericInterfaces()) {
        if (type instanceof ParameterizedType p && p.getRawType() == PersistentStateComponent.class) {
          Type argument = p.getActualTypeArguments()[0];
          return argument instanceof ParameterizedType pa ? (Class<?>) pa.getRawType() : (Class<?>) argument;
        }
      }
    }
    throw new IllegalStateException("no state class for " + componentClass.getName());
  }

  private static Element findComponent(Document document, String name) {
    for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e && e.getTagName().equals("component") && name.equals(e.getAttribute("name"))) return e;
    }
    return null;
  }

  private static Document newDocument() {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // Every new file gets a project root element; the platform writes application-level option
      // files under an application root instead.
      Element root = document.createElement("project");
      root.setAttribute("version", "4");
      document.appendChild(root);
      return document;
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Document read(File file) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
    catch (Exception e) {
      LOG.warn("Cannot read " + file, e);
      return newDocument();
    }
  }

  private static void write(Document document, File file) {
    try {
      removeWhitespace(document.getDocumentElement());
      file.getParentFile().mkdirs();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(file));
    }
    catch (Exception e) {
      LOG.error("Cannot write " + file, e);
    }
  }

  private static void removeWhitespace(Element element) {
    for (Node n = element.getFirstChild(); n != null; ) {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().isBlank()) element.removeChild(n);
      else if (n instanceof Element e) removeWhitespace(e);
      n = next;
    }
  }
}
