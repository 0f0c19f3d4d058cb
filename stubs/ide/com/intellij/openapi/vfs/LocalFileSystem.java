// Stand-in for the IntelliJ Platform (IDE host): the local file system; a file is found when it exists on disk.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile refreshAndFindFileByNioFile(Path path) {
    return Files.exists(path) ? new VirtualFile(path) : null;
  }
}
