// Stand-in for the IntelliJ Platform (IDE host): the project an action runs in, and how it shows.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public final class AnActionEvent {
  private final Project project;
  private final Presentation presentation = new Presentation();

  public AnActionEvent(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public Presentation getPresentation() {
    return presentation;
  }
}
