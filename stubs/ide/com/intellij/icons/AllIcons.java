// Stand-in for the IntelliJ Platform (IDE host): the IDE's icons, as blank 16x16 ones.
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
  private AllIcons() {}

  private static Icon blank() {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }

  public static final class Nodes {
    public static final Icon Padlock = blank();
  }

  public static final class Vcs {
    public static final Icon Branch = blank();
  }
}
