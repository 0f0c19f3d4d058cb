// Stand-in for the IntelliJ Platform (IDE host): whether an action is shown.
package com.intellij.openapi.actionSystem;

public final class Presentation {
  private boolean visible = true;

  public void setEnabledAndVisible(boolean value) {
    visible = value;
  }

  public boolean isVisible() {
    return visible;
  }
}
