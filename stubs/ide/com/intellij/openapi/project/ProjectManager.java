// Stand-in for the IntelliJ Platform (IDE host): knows the default project.
package com.intellij.openapi.project;

public final class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final Project defaultProject = new Project(null);

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project getDefaultProject() {
    return defaultProject;
  }
}
