/*
 * Holds constants and helpers shared across the plugin's dialogs: its id, its icon loaded from the
 * classpath, a factory for clickable links, and the version read from a bundled text file.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.components.ActionLink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

/// What the plugin's dialogs share: its id, its icon, links and its version.
final class Plugin {
  static final String ID = "com.nornetix";
  /**
   * Loaded relative to this class's class loader.
   */
  static final Icon ICON = IconLoader.getIcon("/icons/nornetix.svg", Plugin.class);

  private Plugin() {}

  /// A link that runs `action` when clicked.
  static ActionLink link(String text, Runnable action) {
    // The click event is ignored; only `action` runs.
    return new ActionLink(text, e -> action.run());
  }

  /// The version from the bundled version file, or "dev" when it's missing or can't be read.
  static String version() {
    // A null resource is allowed in try-with-resources and is then not closed.
    try (InputStream in = Plugin.class.getResourceAsStream("/META-INF/nornetix-version.txt")) {
      // `trim` removes the trailing newline a text file usually ends with.
      return in == null ? "dev" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return "dev";
    }
  }
}
