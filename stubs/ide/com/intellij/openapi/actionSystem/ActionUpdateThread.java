// Stand-in for the IntelliJ Platform (IDE host): the thread an action's update runs on.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { EDT, BGT }
