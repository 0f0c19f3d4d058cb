// Stand-in for the IntelliJ Platform (IDE host): lays out a form: labels on the left, components on the right, one row each.
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public final class FormBuilder {
  private final JPanel panel = new JPanel(new GridBagLayout());
  private int row;

  public static FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  private FormBuilder add(JComponent c, int column, int width, double weighty) {
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = column;
    g.gridy = row;
    g.gridwidth = width;
    g.weightx = column == 0 && width == 1 ? 0 : 1;
    g.weighty = weighty;
    g.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
    g.anchor = GridBagConstraints.WEST;
    g.insets = new Insets(4, column == 1 ? 8 : 0, 4, 0);
    panel.add(c, g);
    return this;
  }

  public FormBuilder addLabeledComponent(String label, JComponent component) {
    add(new JLabel(label), 0, 1, 0);
    add(component, 1, 1, 0);
    row++;
    return this;
  }

  public FormBuilder addComponentToRightColumn(JComponent component) {
    add(component, 1, 1, 0);
    row++;
    return this;
  }

  public FormBuilder addComponent(JComponent component) {
    add(component, 0, 2, 0);
    row++;
    return this;
  }

  public FormBuilder addSeparator() {
    return addComponent(new JSeparator());
  }

  public FormBuilder addComponentFillVertically(JComponent component, int gap) {
    add(component, 0, 2, 1);
    row++;
    return this;
  }

  public JPanel getPanel() {
    return panel;
  }
}
