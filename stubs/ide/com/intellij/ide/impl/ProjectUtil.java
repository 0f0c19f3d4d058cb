// Stand-in for the IntelliJ Platform (IDE host): where new projects go by default.
package com.intellij.ide.impl;

import java.nio.file.Path;

public final class ProjectUtil {
  private ProjectUtil() {}

  public static String getBaseDir() {
    return Path.of(System.getProperty("user.home"), "IdeaProjects").toString();
  }
}
