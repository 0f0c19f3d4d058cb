// Stand-in for the IntelliJ Platform (IDE host): a file or directory on disk.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public final class VirtualFile {
  private final Path path;

  public VirtualFile(Path path) {
    this.path = path.toAbsolutePath();
  }

  public String getName() {
    return path.getFileName().toString();
  }

  public String getPath() {
    return path.toString();
  }

  public Path toNioPath() {
    return path;
  }
}
