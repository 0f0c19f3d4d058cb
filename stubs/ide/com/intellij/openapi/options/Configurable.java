// Stand-in for the IntelliJ Platform (IDE host): a settings page, made and driven by ShowSettingsUtil's dialog.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();

  void disposeUIResources();
}
