// Stand-in for the IntelliJ Platform (IDE host): the host window's event log. It lists each
// notification with its actions as links; clicking one runs it.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class EventLog {
  private static final List<Notification> ALL = new CopyOnWriteArrayList<>();
  private static final JPanel PANEL = new JPanel();

  static {
    PANEL.setLayout(new BoxLayout(PANEL, BoxLayout.Y_AXIS));
  }

  private EventLog() {}

  /** Adds a plain line, as the host itself writes them. */
  public static void log(String text) {
    add(new Notification("Event Log", "", text, NotificationType.INFORMATION));
  }

  public static List<Notification> notifications() {
    return ALL;
  }

  public static JComponent component() {
    return PANEL;
  }

  static void add(Notification n) {
    ALL.add(n);
    System.out.println("[event log] " + n.getTitle() + (n.getTitle().isEmpty() ? "" : ": ") + n.getContent());
    changed();
  }

  static void changed() {
    SwingUtilities.invokeLater(() -> {
      PANEL.removeAll();
      for (Notification n : ALL) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel("<html><b>" + n.getTitle() + "</b> " + n.getContent() + "</html>"));
        for (AnAction a : n.getActions()) {
          NotificationAction action = (NotificationAction) a;
          JButton link = new JButton(action.getText());
          link.setEnabled(!n.isExpired());
          // The event carries a null project here, unlike the IDE, where a notification action's
          // event comes with the data context of the place it was clicked.
          link.addActionListener(e -> action.actionPerformed(new AnActionEvent(null), n));
          row.add(link);
        }
        PANEL.add(row);
      }
      PANEL.revalidate();
      PANEL.repaint();
    });
  }
}
