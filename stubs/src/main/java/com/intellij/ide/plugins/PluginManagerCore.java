// Stand-in for the IntelliJ platform: loads every META-INF/plugin.xml on the class path: services, extensions, listeners, actions.
package com.intellij.ide.plugins;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PluginManagerCore {
  private static final Logger LOG = Logger.getInstance(PluginManagerCore.class);
  private static final Set<String> ourLoaded = new HashSet<>();
  private static final Map<String, String> ourProjectServices = new LinkedHashMap<>();
  private static final Map<String, String> ourApplicationServices = new LinkedHashMap<>();
  private static final Map<String, List<Map<String, String>>> ourExtensionElements = new LinkedHashMap<>();
  private static final Map<String, List<Object>> ourExtensions = new LinkedHashMap<>();
  private static final List<String[]> ourProjectListeners = new ArrayList<>();
  private static final List<String> ourPluginIds = new ArrayList<>();

  private PluginManagerCore() {}

  /** Reads every META-INF/plugin.xml on the class path once; returns the ids of the plug-ins loaded so far. */
  public static synchronized List<String> loadPlugins() {
    try {
      for (URL url : Collections.list(loader().getResources("META-INF/plugin.xml"))) {
        if (!ourLoaded.add(url.toString())) continue;
        try (InputStream in = url.openStream()) {
          load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot load plugin descriptors", e);
    }
    return new ArrayList<>(ourPluginIds);
  }

  private static void load(Element root) throws Exception {
    String id = text(root, "id");
    ourPluginIds.add(id != null ? id : text(root, "name"));
    // Only extensions, listeners and actions are read here, and depends elements with their
    // optional config files are skipped, unlike IntelliJ, which also loads the config file of an
    // optional dependency that is present.
    for (Element extensions : children(root, "extensions")) {
      String ns = extensions.getAttribute("defaultExtensionNs");
      for (Element e : children(extensions, null)) {
        String ep = (ns.isEmpty() ? "" : ns + ".") + e.getTagName();
        Map<String, String> attributes = attributes(e);
        if (e.getTagName().equals("projectService")) ourProjectServices.put(serviceKey(attributes), attributes.get("serviceImplementation"));
        else if (e.getTagName().equals("applicationService")) ourApplicationServices.put(serviceKey(attributes), attributes.get("serviceImplementation"));
        // Extensions keep the order of the files and elements, and the order attribute is never
        // read, unlike IntelliJ, which sorts an extension point's extensions by it.
        ourExtensionElements.computeIfAbsent(ep, k -> new ArrayList<>()).add(attributes);
      }
    }
    for (Element listeners : children(root, "applicationListeners")) {
      MessageBus bus = ApplicationManager.getApplication().getMessageBus();
      for (Element l : children(listeners, "listener")) {
        // The listener is created and subscribed as soon as the descriptor loads, unlike IntelliJ,
        // which creates a declared listener only when its topic is first used.
        subscribe(bus, l.getAttribute("topic"), newInstance(l.getAttribute("class"), null));
      }
    }
    for (Element listeners : children(root, "projectListeners")) {
      for (Element l : children(listeners, "listener")) ourProjectListeners.add(new String[]{l.getAttribute("class"), l.getAttribute("topic")});
    }
    for (Element actions : children(root, "actions")) {
      for (Element e : children(actions, null)) loadAction(e, null);
    }
  }

  private static String serviceKey(Map<String, String> attributes) {
    String key = attributes.get("serviceInterface");
    return key != null ? key : attributes.get("serviceImplementation");
  }

  private static void loadAction(Element e, DefaultActionGroup parent) throws Exception {
    ActionManager manager = ActionManager.getInstance();
    switch (e.getTagName()) {
      case "action", "group" -> {
        boolean group = e.getTagName().equals("group");
        String className = e.getAttribute("class");
        AnAction action = className.isEmpty() && group ? new DefaultActionGroup() : (AnAction) newInstance(className, null);
        // Only text and description are read, and icon, keyboard shortcuts and a group's popup
        // attribute are ignored, unlike IntelliJ, which applies them.
        if (e.hasAttribute("text")) action.getTemplatePresentation().setText(e.getAttribute("text"));
        if (e.hasAttribute("description")) action.getTemplatePresentation().setDescription(e.getAttribute("description"));
        String id = e.getAttribute("id");
        manager.registerAction(id.isEmpty() ? className : id, action);
        if (parent != null) parent.add(action);
        for (Element child : children(e, null)) {
          // The anchor and relative-to-action attributes of add-to-group are ignored, so the
          // action always goes last in that group, unlike IntelliJ, which can put it first, or
          // before or after another action.
          if (child.getTagName().equals("add-to-group")) addToGroup(child.getAttribute("group-id"), action);
          else if (group && action instanceof DefaultActionGroup g) loadAction(child, g);
        }
      }
      case "separator" -> { if (parent != null) parent.addSeparator(); }
      case "reference" -> {
        AnAction action = manager.getAction(e.hasAttribute("ref") ? e.getAttribute("ref") : e.getAttribute("id"));
        if (action != null && parent != null) parent.add(action);
        for (Element child : children(e, "add-to-group")) addToGroup(child.getAttribute("group-id"), action);
      }
      default -> { }
    }
  }

  private static void addToGroup(String groupId, AnAction action) {
    ActionManager manager = ActionManager.getInstance();
    AnAction group = manager.getAction(groupId);
    if (group == null) {
      group = new DefaultActionGroup();
      manager.registerAction(groupId, group);
    }
    if (group instanceof DefaultActionGroup g && action != null) g.add(action);
  }

  /** Creates the registered implementation of a project (project != null) or application service, or null if none is registered. */
  public static synchronized Object createService(Class<?> serviceClass, boolean projectLevel, Project project) {
    String implementation = (projectLevel ? ourProjectServices : ourApplicationServices).get(serviceClass.getName());
    if (implementation == null) return null;
    try {
      return newInstance(implementation, project);
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot create service " + implementation, e);
    }
  }

  /** Subscribes the plugin.xml project listeners on a newly opened project's bus. */
  public static void subscribeProjectListeners(Project project) {
    List<String[]> listeners;
    synchronized (PluginManagerCore.class) {
      listeners = new ArrayList<>(ourProjectListeners);
    }
    for (String[] l : listeners) {
      try {
        subscribe(project.getMessageBus(), l[1], newInstance(l[0], project));
      }
      catch (Exception e) {
        LOG.error("Cannot create listener " + l[0], e);
      }
    }
  }

  /** Instances of the classes named by the "implementation" attribute of an extension point's elements, created once. */
  @SuppressWarnings("unchecked")
  public static synchronized <T> List<T> getExtensions(String extensionPoint) {
    List<Object> result = ourExtensions.get(extensionPoint);
    if (result == null) {
      result = new ArrayList<>();
      for (Map<String, String> attributes : getExtensionElements(extensionPoint)) {
        String implementation = attributes.get("implementation");
        if (implementation == null) continue;
        try {
          result.add(newInstance(implementation, null));
        }
        catch (Exception e) {
          LOG.error("Cannot create extension " + implementation, e);
        }
      }
      ourExtensions.put(extensionPoint, result);
    }
    return (List<T>) Collections.unmodifiableList(result);
  }

  /** The attributes of every element registered for an extension point, e.g. "com.intellij.vcs". */
  public static synchronized List<Map<String, String>> getExtensionElements(String extensionPoint) {
    return new ArrayList<>(ourExtensionElements.getOrDefault(extensionPoint, List.of()));
  }

  /** Creates a plug-in class through its (Project) or no-argument constructor, whatever its visibility. */
  public static Object newInstance(String className, Project project) throws Exception {
    Class<?> c = Class.forName(className, true, loader());
    if (project != null) {
      try {
        Constructor<?> constructor = c.getDeclaredConstructor(Project.class);
        constructor.setAccessible(true);
        return constructor.newInstance(project);
      }
      catch (NoSuchMethodException ignored) {
      }
    }
    Constructor<?> constructor = c.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void subscribe(MessageBus bus, String topicClass, Object listener) throws Exception {
    Class<?> listenerClass = Class.forName(topicClass, true, loader());
    Topic topic = Topic.forListenerClass(listenerClass);
    if (topic == null) topic = new Topic(topicClass, listenerClass);
    bus.connect().subscribe(topic, listener);
  }

  private static ClassLoader loader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : PluginManagerCore.class.getClassLoader();
  }

  private static String text(Element parent, String tag) {
    List<Element> list = children(parent, tag);
    return list.isEmpty() ? null : list.get(0).getTextContent().trim();
  }

  private static Map<String, String> attributes(Element e) {
    Map<String, String> result = new LinkedHashMap<>();
    for (int i = 0; i < e.getAttributes().getLength(); i++) {
      Node a = e.getAttributes().item(i);
      result.put(a.getNodeName(), a.getNodeValue());
    }
    return result;
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) result.add(e);
    }
    return result;
  }
}
