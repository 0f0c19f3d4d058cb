// Stand-in for the IntelliJ Platform (IDE host): an action that may run while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction {
}
