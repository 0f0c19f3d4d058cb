// Stand-in for the IntelliJ Platform (IDE host): a combo box.
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox(E[] items) {
    super(items);
  }
}
