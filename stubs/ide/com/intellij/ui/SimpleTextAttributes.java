// Stand-in for the IntelliJ Platform (IDE host): how a piece of renderer text looks.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(Color.GRAY, false);
  public static final SimpleTextAttributes GRAYED_SMALL_ATTRIBUTES = new SimpleTextAttributes(Color.GRAY, true);
  final Color color;
  final boolean small;

  private SimpleTextAttributes(Color color, boolean small) {
    this.color = color;
    this.small = small;
  }
}
