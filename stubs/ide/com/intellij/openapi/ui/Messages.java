// Stand-in for the IntelliJ Platform (IDE host): message and input boxes.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public final class Messages {
  private Messages() {}

  /**
   * The project is ignored, and every box opens with no parent window.
   */
  public static void showInfoMessage(Project project, String message, String title) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
  }

  /** The text typed, or null on Cancel. */
  public static String showPasswordDialog(Project project, String message, String title, Icon icon) {
    JPasswordField field = new JPasswordField(30);
    int answer = JOptionPane.showConfirmDialog(null, new Object[] {message, field}, title,
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);
    return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
  }
}
