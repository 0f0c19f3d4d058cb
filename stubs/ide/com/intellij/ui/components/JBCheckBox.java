// Stand-in for the IntelliJ Platform (IDE host): a check box.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {
  public JBCheckBox(String text, boolean selected) {
    super(text, selected);
  }
}
