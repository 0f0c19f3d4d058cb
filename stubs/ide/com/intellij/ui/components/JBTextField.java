// Stand-in for the IntelliJ Platform (IDE host): a text field with grey text while empty.
package com.intellij.ui.components;

import com.intellij.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText emptyText = new StatusText(this);

  public JBTextField() {
  }

  public JBTextField(String text) {
    super(text);
  }

  public StatusText getEmptyText() {
    return emptyText;
  }

  @Override protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getText().isEmpty()) emptyText.paint(g);
  }
}
