// Stand-in for the IntelliJ Platform (IDE host): runs a Task on a pooled thread, behind a modal
// progress dialog for Task.Modal, then calls onSuccess or onThrowable on the event thread. Cancel
// makes the indicator's checkCanceled throw.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  /**
   * Returns at once even for a modal task, unlike the platform, where running a modal task blocks
   * until the task has finished.
   */
  public void run(Task task) {
    ProgressIndicator indicator = new ProgressIndicator();
    JDialog dialog = task instanceof Task.Modal ? dialog(task, indicator) : null;
    if (dialog != null) SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Runnable end;
      try {
        task.run(indicator);
        end = task::onSuccess;
      } catch (ProcessCanceledException canceled) {
        // A cancelled task gets no callback here, whereas the platform calls the task's onCancel.
        end = () -> {};
      } catch (Throwable t) {
        end = () -> task.onThrowable(t);
      }
      Runnable after = end;
      ApplicationManager.getApplication().invokeLater(() -> {
        if (dialog != null) dialog.dispose();
        after.run();
      }, ModalityState.any());
    });
  }

  private static JDialog dialog(Task task, ProgressIndicator indicator) {
    JDialog d = new JDialog(null, task.title, Dialog.ModalityType.APPLICATION_MODAL);
    JLabel text = new JLabel(task.title);
    indicator.onText(t -> SwingUtilities.invokeLater(() -> text.setText(t)));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> {
      indicator.cancel();
      cancel.setEnabled(false);
    });
    JPanel p = new JPanel(new BorderLayout(0, 12));
    p.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    p.add(text, BorderLayout.CENTER);
    p.add(cancel, BorderLayout.SOUTH);
    d.setContentPane(p);
    d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    d.pack();
    d.setLocationRelativeTo(null);
    return d;
  }
}
