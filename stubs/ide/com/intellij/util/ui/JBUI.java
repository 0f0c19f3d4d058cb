// Stand-in for the IntelliJ Platform (IDE host): sizes, insets, borders and fonts, unscaled.
package com.intellij.util.ui;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class JBUI {
  private JBUI() {}

  public static int scale(int size) {
    return size;
  }

  public static Insets insets(int topBottom, int leftRight) {
    return new Insets(topBottom, leftRight, topBottom, leftRight);
  }

  public static Insets insetsTop(int top) {
    return new Insets(top, 0, 0, 0);
  }

  public static Insets insetsBottom(int bottom) {
    return new Insets(0, 0, bottom, 0);
  }

  public static Insets emptyInsets() {
    return new Insets(0, 0, 0, 0);
  }

  public static final class Fonts {
    private Fonts() {}

    public static JBFont label() {
      return new JBFont(UIManager.getFont("Label.font"));
    }
  }

  public static final class Borders {
    private Borders() {}

    public static Border empty(int top, int left, int bottom, int right) {
      return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }
  }
}
