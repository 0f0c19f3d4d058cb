// Stand-in for the IntelliJ Platform (IDE host): the project's VCS manager; its checkout listener reports the cloned directory in the
// event log.
package com.intellij.openapi.vcs;

import com.intellij.notification.EventLog;
import com.intellij.openapi.project.Project;

import java.io.File;

public final class ProjectLevelVcsManager {
  private ProjectLevelVcsManager() {}

  public static ProjectLevelVcsManager getInstance(Project project) {
    return new ProjectLevelVcsManager();
  }

  public CheckoutProvider.Listener getCompositeCheckoutListener() {
    return new CheckoutProvider.Listener() {
      @Override public void directoryCheckedOut(File directory) {
        EventLog.log("Cloned into " + directory);
      }

      @Override public void checkoutCompleted() {
      }
    };
  }
}
