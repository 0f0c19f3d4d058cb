// Stand-in for the IntelliJ Platform (IDE host): an action shown on a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

public abstract class NotificationAction extends DumbAwareAction {
  private final String text;

  protected NotificationAction(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);

  @Override public void actionPerformed(@NotNull AnActionEvent e) {
  }

  /** Runs `action`, then expires the notification. */
  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        action.run();
        notification.expire();
      }
    };
  }
}
