// Stand-in for the IntelliJ Platform (IDE host): the main component of a clone dialog tab. The dialog hands it the listener that drives
// its OK button, and disposes it when it closes.
package com.intellij.openapi.vcs.ui.cloneDialog;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.CheckoutProvider;

import java.util.List;

import javax.swing.JComponent;

public abstract class VcsCloneDialogExtensionComponent implements Disposable {
  private VcsCloneDialogComponentStateListener listener = new VcsCloneDialogComponentStateListener() {
    @Override public void onOkActionNameChanged(String name) {}

    @Override public void onOkActionEnabled(boolean enabled) {}

    @Override public void onListItemChanged() {}
  };

  public abstract JComponent getView();

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  public void onComponentSelected() {
  }

  public abstract List<ValidationInfo> doValidateAll();

  public abstract void doClone(CheckoutProvider.Listener listener);

  protected final VcsCloneDialogComponentStateListener getDialogStateListener() {
    return listener;
  }

  public final void setDialogStateListener(VcsCloneDialogComponentStateListener listener) {
    this.listener = listener;
  }

  @Override public void dispose() {
  }
}
