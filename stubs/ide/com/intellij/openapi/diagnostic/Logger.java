// Stand-in for the IntelliJ Platform (IDE host): the IDE log, over java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public final class Logger {
  private final java.util.logging.Logger log;

  private Logger(String name) {
    log = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(Class<?> c) {
    return new Logger(c.getName());
  }

  public void info(String message) {
    log.info(message);
  }

  public void warn(String message, Throwable t) {
    log.log(Level.WARNING, message, t);
  }
}
