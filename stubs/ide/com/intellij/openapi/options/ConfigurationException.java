// Stand-in for the IntelliJ Platform (IDE host): a settings value that can't be applied; the settings dialog shows the message and stays open.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
