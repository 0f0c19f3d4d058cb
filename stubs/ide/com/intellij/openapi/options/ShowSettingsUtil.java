// Stand-in for the IntelliJ Platform (IDE host): the settings dialog. It makes the configurable, shows its component with OK, Apply and
// Cancel, and calls isModified, apply, reset and disposeUIResources as the IDE does; a
// ConfigurationException's message is shown and the dialog stays open.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public void showSettingsDialog(Project project, Class<? extends Configurable> type) {
    Configurable c;
    try {
      c = type.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    JDialog d = new JDialog(null, "Settings: " + c.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL);
    JLabel error = new JLabel(" ");
    error.setForeground(Color.RED);
    JButton ok = new JButton("OK"), apply = new JButton("Apply"), cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      if (apply(c, error)) d.dispose();
    });
    // Apply is always enabled here, whereas the IDE enables it only while isModified is true.
    apply.addActionListener(e -> apply(c, error));
    cancel.addActionListener(e -> d.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(apply);
    buttons.add(cancel);
    JPanel south = new JPanel(new BorderLayout());
    south.add(error, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    JPanel p = new JPanel(new BorderLayout(0, 8));
    p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    // reset is never called after createComponent, whereas the IDE calls it to fill the page with
    // the current settings before showing it.
    p.add(c.createComponent(), BorderLayout.CENTER);
    p.add(south, BorderLayout.SOUTH);
    d.setContentPane(p);
    d.pack();
    d.setLocationRelativeTo(null);
    d.setVisible(true);
    c.disposeUIResources();
  }

  private static boolean apply(Configurable c, JLabel error) {
    try {
      if (c.isModified()) c.apply();
      error.setText(" ");
      return true;
    } catch (ConfigurationException e) {
      error.setText(e.getMessage());
      return false;
    }
  }
}
