// Stand-in for the IntelliJ Platform (IDE host): a list cell renderer built from an icon and appended pieces of text.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  private final StringBuilder html = new StringBuilder();

  protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  public void append(String text) {
    html.append(escape(text));
  }

  public void append(String text, SimpleTextAttributes attributes) {
    html.append(String.format("<font color='#%06x'%s>", attributes.color.getRGB() & 0xffffff, attributes.small ? " size='-1'" : ""))
      .append(escape(text)).append("</font>");
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;");
  }

  @Override public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    setOpaque(true);
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    html.setLength(0);
    customizeCellRenderer(list, value, index, selected, hasFocus);
    // A JLabel draws the text as HTML, unlike the platform's renderer, which paints its text
    // fragments itself.
    setText("<html>" + html + "</html>");
    return this;
  }
}
