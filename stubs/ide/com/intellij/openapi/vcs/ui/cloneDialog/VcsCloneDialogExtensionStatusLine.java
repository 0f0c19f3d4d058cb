// Stand-in for the IntelliJ Platform (IDE host): a line of text under a clone dialog tab's name.
package com.intellij.openapi.vcs.ui.cloneDialog;

public final class VcsCloneDialogExtensionStatusLine {
  public static final Companion Companion = new Companion();
  private final String text;

  private VcsCloneDialogExtensionStatusLine(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public static final class Companion {
    public VcsCloneDialogExtensionStatusLine greyText(String text) {
      return new VcsCloneDialogExtensionStatusLine(text);
    }
  }
}
