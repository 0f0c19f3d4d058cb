// Stand-in for the IntelliJ Platform (IDE host): a search box.
package com.intellij.ui;

import com.intellij.ui.components.JBTextField;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class SearchTextField extends JPanel {
  private final JBTextField editor = new JBTextField();

  /**
   * The history flag is ignored; this box keeps no search history.
   */
  public SearchTextField(boolean historyEnabled) {
    super(new BorderLayout());
    add(editor, BorderLayout.CENTER);
  }

  public JBTextField getTextEditor() {
    return editor;
  }

  public void addDocumentListener(DocumentListener listener) {
    editor.getDocument().addDocumentListener(listener);
  }

  public String getText() {
    return editor.getText();
  }
}
