// Stand-in for the IntelliJ Platform (IDE host): what a file chooser may pick, and its title.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptor {
  private String title;

  public FileChooserDescriptor withTitle(String title) {
    this.title = title;
    return this;
  }

  public String getTitle() {
    return title;
  }
}
