// Stand-in for the IntelliJ Platform (IDE host): the one application, made on first use.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static Application application;

  private ApplicationManager() {}

  public static synchronized Application getApplication() {
    if (application == null) application = new Application();
    return application;
  }
}
