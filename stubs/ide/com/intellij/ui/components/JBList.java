// Stand-in for the IntelliJ Platform (IDE host): a list with grey text while empty.
package com.intellij.ui.components;

import com.intellij.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  private final StatusText emptyText = new StatusText(this);

  public JBList(ListModel<E> model) {
    super(model);
  }

  public StatusText getEmptyText() {
    return emptyText;
  }

  @Override protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getModel().getSize() == 0) emptyText.paint(g);
  }
}
