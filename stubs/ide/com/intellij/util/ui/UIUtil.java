// Stand-in for the IntelliJ Platform (IDE host): UI colours.
package com.intellij.util.ui;

import java.awt.Color;

public final class UIUtil {
  private UIUtil() {}

  public static Color getContextHelpForeground() {
    return Color.GRAY;
  }
}
