// Stand-in for the IntelliJ Platform (IDE host): Swing runs events while a modal dialog is open, so
// every modality state lets a runnable through.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  private ModalityState() {}

  public static ModalityState any() {
    return ANY;
  }
}
