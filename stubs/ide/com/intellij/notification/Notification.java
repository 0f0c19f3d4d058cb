// Stand-in for the IntelliJ Platform (IDE host): a message in the event log, with its actions.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.ArrayList;
import java.util.List;

public class Notification {
  private final String title;
  private final String content;
  private final NotificationType type;
  private final List<AnAction> actions = new ArrayList<>();
  private volatile boolean expired;

  /**
   * groupId is dropped here, whereas the platform's Notification keeps it for getGroupId and the
   * notification settings.
   */
  public Notification(String groupId, String title, String content, NotificationType type) {
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public Notification addAction(AnAction action) {
    actions.add(action);
    return this;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public NotificationType getType() {
    return type;
  }

  public List<AnAction> getActions() {
    return actions;
  }

  public void expire() {
    expired = true;
    EventLog.changed();
  }

  public boolean isExpired() {
    return expired;
  }
}
