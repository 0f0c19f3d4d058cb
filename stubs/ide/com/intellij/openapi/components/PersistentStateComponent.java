// Stand-in for the IntelliJ Platform (IDE host): a service whose state the host saves and restores.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
