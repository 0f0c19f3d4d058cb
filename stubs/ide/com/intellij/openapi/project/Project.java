// Stand-in for the IntelliJ Platform (IDE host): an open project, a directory; the default project
// has none.
package com.intellij.openapi.project;

import java.nio.file.Path;

public final class Project {
  private final Path base;

  public Project(Path base) {
    this.base = base;
  }

  public boolean isDefault() {
    return base == null;
  }

  public Path getBasePath() {
    return base;
  }
}
