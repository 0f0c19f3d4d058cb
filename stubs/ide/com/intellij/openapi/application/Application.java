// Stand-in for the IntelliJ Platform (IDE host): loads each META-INF/plugin.xml on the classpath, once
// per plugin <id>, and keeps what it registers (application services, actions, extensions,
// configurables), creates each service once, restores a PersistentStateComponent's state from
// <config dir>/options/<storage file> and saves it back when it changes or the host exits, and runs
// work on the Swing event thread or a pool. The config dir is the system property idea.config.path,
// or ~/.nornetix-host/config.
package com.intellij.openapi.application;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Application {
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "ApplicationImpl pooled thread");
    t.setDaemon(true);
    return t;
  });
  private final List<String> serviceClasses = new ArrayList<>();
  private final Map<Class<?>, Object> services = new LinkedHashMap<>();
  private final Map<String, List<Object>> extensions = new HashMap<>();
  /** Action id to {class name, menu text}, in plugin.xml's order. */
  private final Map<String, String[]> actions = new LinkedHashMap<>();
  private final Map<Object, String> saved = new HashMap<>();

  Application() {
    Set<String> ids = new HashSet<>();
    try {
      for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/plugin.xml"))) {
        try (InputStream in = url.openStream()) {
          Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
          if (ids.add(plugin.getDocumentElement().getElementsByTagName("id").item(0).getTextContent().trim())) load(plugin);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Couldn't load plugin.xml", e);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(this::saveSettings));
  }

  private void load(Document plugin) throws ReflectiveOperationException {
    for (Element ext : elements(plugin.getElementsByTagName("extensions"))) {
      for (Element e : elements(ext.getChildNodes())) {
        if (e.getTagName().equals("applicationService")) {
          serviceClasses.add(e.getAttribute("serviceImplementation"));
          continue;
        }
        String impl = !e.getAttribute("implementation").isEmpty() ? e.getAttribute("implementation") : e.getAttribute("instance");
        List<Object> list = extensions.computeIfAbsent(e.getTagName(), k -> new ArrayList<>());
        // Configurables are made anew for each settings dialog, so only their class is kept.
        if (e.getTagName().equals("applicationConfigurable")) list.add(impl);
        else if (!impl.isEmpty()) list.add(Class.forName(impl).getConstructor().newInstance());
      }
    }
    for (Element a : elements(plugin.getElementsByTagName("action"))) {
      actions.put(a.getAttribute("id"), new String[] {a.getAttribute("class"), a.getAttribute("text")});
    }
  }

  private static List<Element> elements(NodeList nodes) {
    List<Element> out = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) out.add((Element) nodes.item(i));
    }
    return out;
  }

  /** The registered service of that class, made and given its saved state on first use. */
  public synchronized <T> T getService(Class<T> c) {
    // Only classes registered as applicationService in plugin.xml resolve, and any other class
    // gives null, whereas the IDE also creates light services marked with @Service without any
    // registration.
    if (!serviceClasses.contains(c.getName())) return null;
    Object s = services.get(c);
    if (s == null) {
      try {
        s = c.getConstructor().newInstance();
        restore(s);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      services.put(c, s);
    }
    return c.cast(s);
  }

  /** What plugin.xml registered under an extension point's name. */
  public List<Object> getExtensions(String name) {
    return extensions.getOrDefault(name, List.of());
  }

  public Map<String, String[]> getActions() {
    return actions;
  }

  public void invokeLater(Runnable r, ModalityState state) {
    SwingUtilities.invokeLater(() -> {
      try {
        r.run();
      } finally {
        // Settings are written after every runnable on the event thread or the pool, whereas the
        // IDE saves state on its own schedule.
        saveSettings();
      }
    });
  }

  public Future<?> executeOnPooledThread(Runnable r) {
    return pool.submit(() -> {
      try {
        r.run();
      } finally {
        saveSettings();
      }
    });
  }

  // --- saved state ---

  public static Path configDir() {
    return Path.of(System.getProperty("idea.config.path", System.getProperty("user.home") + "/.nornetix-host/config"));
  }

  private static Path file(Object service) {
    State s = service.getClass().getAnnotation(State.class);
    return s == null ? null : configDir().resolve("options").resolve(s.storages()[0].value());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private void restore(Object service) throws ReflectiveOperationException {
    Path f = file(service);
    if (!(service instanceof PersistentStateComponent p) || f == null || !Files.exists(f)) return;
    Type type = ((ParameterizedType) service.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
    Object state = ((Class<?>) type).getConstructor().newInstance();
    try {
      Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
      for (Element o : elements(d.getElementsByTagName("option"))) {
        Field field = state.getClass().getField(o.getAttribute("name"));
        String v = o.getAttribute("value");
        // Only public fields are set, and a field type other than long or boolean gets the raw
        // String, whereas the IDE's XML serializer also converts other types, collections and bean
        // properties.
        field.set(state, field.getType() == long.class ? (Object) Long.parseLong(v)
          : field.getType() == boolean.class ? (Object) Boolean.parseBoolean(v) : v);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Couldn't read " + f, e);
    }
    p.loadState(state);
  }

  /** Writes each service's state to its file when it differs from what was written last. */
  public synchronized void saveSettings() {
    for (Object s : services.values()) {
      Path f = file(s);
      if (!(s instanceof PersistentStateComponent<?> p) || f == null) continue;
      Object state = p.getState();
      StringBuilder xml = new StringBuilder("<application>\n  <component name=\"")
        .append(s.getClass().getAnnotation(State.class).name()).append("\">\n");
      for (Field field : state.getClass().getFields()) {
        try {
          Object v = field.get(state);
          // Every non-null public field is written, even one still at its default value, whereas
          // the IDE's serializer leaves default values out of the file.
          if (v != null && !Modifier.isStatic(field.getModifiers())) {
            xml.append("    <option name=\"").append(field.getName()).append("\" value=\"")
              .append(v.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\"/>\n");
          }
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
      String text = xml.append("  </component>\n</application>\n").toString();
      if (text.equals(saved.get(s))) continue;
      try {
        Files.createDirectories(f.getParent());
        Files.writeString(f, text, StandardCharsets.UTF_8);
        saved.put(s, text);
      } catch (IOException e) {
        throw new IllegalStateException("Couldn't save " + f, e);
      }
    }
  }
}
