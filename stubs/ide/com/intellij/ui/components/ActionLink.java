// Stand-in for the IntelliJ Platform (IDE host): a link that runs an action when clicked.
package com.intellij.ui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ActionLink extends JButton {
  public ActionLink(String text, ActionListener action) {
    super(text);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setForeground(new Color(0x2f65ca));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addActionListener(action);
  }
}
