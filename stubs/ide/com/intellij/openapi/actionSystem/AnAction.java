// Stand-in for the IntelliJ Platform (IDE host): a menu action; update decides whether it shows.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public abstract class AnAction {
  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public void update(@NotNull AnActionEvent e) {
  }

  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }
}
