// Stand-in for the IntelliJ Platform (IDE host): a modal dialog around createCenterPanel with OK and Cancel. OK runs doValidateAll;
// while it gives messages they are shown and the dialog stays open.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class DialogWrapper {
  private final JDialog dialog = new JDialog(null, Dialog.ModalityType.APPLICATION_MODAL);
  private final JButton ok = new JButton("OK");
  private final JLabel error = new JLabel(" ");
  private boolean closedWithOk;

  /**
   * The project is ignored, so the dialog has no owner window, while the platform uses the project
   * to find the parent window.
   */
  protected DialogWrapper(Project project) {
  }

  public void setTitle(String title) {
    dialog.setTitle(title);
  }

  public void setOKButtonText(String text) {
    ok.setText(text);
  }

  public void setOKActionEnabled(boolean enabled) {
    ok.setEnabled(enabled);
  }

  protected abstract JComponent createCenterPanel();

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  protected ValidationInfo doValidate() {
    return null;
  }

  protected List<ValidationInfo> doValidateAll() {
    ValidationInfo v = doValidate();
    return v == null ? new ArrayList<>() : List.of(v);
  }

  /** Called once the dialog has closed. */
  protected void dispose() {
  }

  protected void init() {
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      List<ValidationInfo> problems = doValidateAll();
      // All messages are joined into one red line under the panel; the platform instead shows each
      // message at its ValidationInfo component.
      error.setText(problems.isEmpty() ? " " : problems.stream().map(v -> v.message).collect(Collectors.joining("; ")));
      if (problems.isEmpty()) {
        closedWithOk = true;
        dialog.dispose();
      }
    });
    cancel.addActionListener(e -> dialog.dispose());
    error.setForeground(Color.RED);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    JPanel south = new JPanel(new BorderLayout());
    south.add(error, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    JPanel p = new JPanel(new BorderLayout(0, 8));
    p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    p.add(createCenterPanel(), BorderLayout.CENTER);
    p.add(south, BorderLayout.SOUTH);
    dialog.setContentPane(p);
    dialog.getRootPane().setDefaultButton(ok);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
  }

  /** Shows the dialog until it closes; true when it closed with OK. */
  public boolean showAndGet() {
    JComponent focus = getPreferredFocusedComponent();
    if (focus != null) dialog.addWindowFocusListener(new WindowAdapter() {
      @Override public void windowGainedFocus(WindowEvent e) {
        focus.requestFocusInWindow();
      }
    });
    dialog.setVisible(true);
    dispose();
    return closedWithOk;
  }
}
