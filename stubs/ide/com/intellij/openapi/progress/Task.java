// Stand-in for the IntelliJ Platform (IDE host): work that ProgressManager runs off the event
// thread, then reports on it.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class Task {
  final Project project;
  final String title;

  protected Task(Project project, String title, boolean canBeCancelled) {
    this.project = project;
    this.title = title;
  }

  public abstract void run(@NotNull ProgressIndicator indicator);

  public void onSuccess() {
  }

  public void onThrowable(@NotNull Throwable error) {
    Logger.getInstance(getClass()).warn(title + " failed", error);
  }

  /** Runs behind a modal progress dialog with a Cancel button. */
  public abstract static class Modal extends Task {
    protected Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }
  }

  /** Runs in the background. */
  public abstract static class Backgroundable extends Task {
    protected Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }
  }
}
