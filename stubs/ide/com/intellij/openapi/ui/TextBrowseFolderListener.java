// Stand-in for the IntelliJ Platform (IDE host): what a TextFieldWithBrowseButton's browse button chooses with.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

public class TextBrowseFolderListener {
  final FileChooserDescriptor descriptor;

  public TextBrowseFolderListener(FileChooserDescriptor descriptor, Project project) {
    this.descriptor = descriptor;
  }
}
