// Stand-in for the IntelliJ Platform (IDE host): a tab of the clone dialog, registered as vcsCloneDialogExtension.
package com.intellij.openapi.vcs.ui.cloneDialog;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;

import java.util.List;

import javax.swing.Icon;

public interface VcsCloneDialogExtension {
  String getName();

  Icon getIcon();

  List<VcsCloneDialogExtensionStatusLine> getAdditionalStatusLines();

  VcsCloneDialogExtensionComponent createMainComponent(Project project, ModalityState modalityState);
}
