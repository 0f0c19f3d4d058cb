// Stand-in for the IntelliJ Platform (IDE host): the grey text a component shows while it is empty.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class StatusText {
  private final JComponent owner;
  private String text = "";

  public StatusText(JComponent owner) {
    this.owner = owner;
  }

  public void setText(String text) {
    this.text = text;
    owner.repaint();
  }

  public String getText() {
    return text;
  }

  /** Draws the text on the owner, which calls this while it has nothing to show. */
  public void paint(Graphics g) {
    g.setColor(Color.GRAY);
    g.drawString(text, 6, g.getFontMetrics().getAscent() + 4);
  }
}
