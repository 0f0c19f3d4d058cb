// Stand-in for the IntelliJ Platform (IDE host): how a clone dialog tab tells the dialog to change its OK button and status.
package com.intellij.openapi.vcs.ui.cloneDialog;

public interface VcsCloneDialogComponentStateListener {
  void onOkActionNameChanged(String name);

  void onOkActionEnabled(boolean enabled);

  void onListItemChanged();
}
