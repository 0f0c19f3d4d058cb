// Stand-in for the IntelliJ Platform (IDE host): makes file chooser descriptors; this host's chooser picks folders.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {}

  public static FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor();
  }
}
