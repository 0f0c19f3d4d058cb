// Stand-in for the IntelliJ Platform (IDE host): icons from the plugin's classpath. It renders no
// SVG: an icon that exists is shown as an empty 16x16 image.
package com.intellij.openapi.util;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  private IconLoader() {}

  public static Icon getIcon(String path, Class<?> owner) {
    return owner.getResource(path) == null ? null : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
