// Stand-in for the IntelliJ Platform (IDE host): a text field with a button that picks a folder into it.
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField field = new JTextField();
  private final JButton browse = new JButton("…");

  public TextFieldWithBrowseButton() {
    super(new BorderLayout());
    add(field, BorderLayout.CENTER);
    add(browse, BorderLayout.EAST);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    browse.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(new File(field.getText()));
      // Only directories can be picked, whatever the descriptor allows; only the descriptor's
      // title is used.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle(listener.descriptor.getTitle());
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        field.setText(chooser.getSelectedFile().getPath());
      }
    });
  }

  public JTextField getTextField() {
    return field;
  }

  public String getText() {
    return field.getText();
  }

  public void setText(String text) {
    field.setText(text);
  }
}
