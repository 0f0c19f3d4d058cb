// Stand-in for the IntelliJ Platform (IDE host): a font that can be made bigger or bold.
package com.intellij.util.ui;

import java.awt.Font;

public final class JBFont extends Font {
  JBFont(Font font) {
    super(font);
  }

  public JBFont biggerOn(float points) {
    return new JBFont(deriveFont(getSize2D() + points));
  }

  public JBFont asBold() {
    return new JBFont(deriveFont(Font.BOLD));
  }
}
