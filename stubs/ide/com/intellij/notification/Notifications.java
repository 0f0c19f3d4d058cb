// Stand-in for the IntelliJ Platform (IDE host): posts notifications to the event log.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
  final class Bus {
    private Bus() {}

    public static void notify(Notification notification) {
      EventLog.add(notification);
    }

    public static void notify(Notification notification, Project project) {
      EventLog.add(notification);
    }
  }
}
