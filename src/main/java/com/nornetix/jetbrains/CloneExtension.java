/*
 * Adds a tab to the clone dialog, giving it its name, icon, a status line read from `Accounts`,
 * and a new `CloneComponent` built with the dialog's modality each time the tab's main component
 * is requested.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtension;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtensionComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtensionStatusLine;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/// The Nornetix tab of the clone dialog. Its status line names the signed-in account, or says
/// there is none.
public final class CloneExtension implements VcsCloneDialogExtension {
  @Override public @NotNull String getName() { return "Nornetix"; }

  @Override public @NotNull Icon getIcon() { return Plugin.ICON; }

  @Override public @NotNull List<VcsCloneDialogExtensionStatusLine> getAdditionalStatusLines() {
    // Read on each call, so the line shows the current login, or "No account" when signed out.
    Accounts.Account a = Accounts.get().account();
    return a == null
      ? List.of(VcsCloneDialogExtensionStatusLine.Companion.greyText("No account"))
      : List.of(VcsCloneDialogExtensionStatusLine.Companion.greyText(a.login()));
  }

  @Override public @NotNull VcsCloneDialogExtensionComponent createMainComponent(
      @NotNull Project project, @NotNull ModalityState modalityState) {
    // Each call builds a fresh component that loads on construction.
    return new CloneComponent(project, modalityState);
  }
}
