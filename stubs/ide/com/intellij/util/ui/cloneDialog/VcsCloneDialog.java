// Stand-in for the IntelliJ Platform (IDE host): the clone dialog on one registered tab: its name, icon and status lines above its main
// component. The component drives the OK button; OK validates through it, and doClone hands it
// the checkout listener.
package com.intellij.util.ui.cloneDialog;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogComponentStateListener;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtension;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtensionComponent;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtensionStatusLine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class VcsCloneDialog extends DialogWrapper {
  private final VcsCloneDialogExtension extension;
  private final VcsCloneDialogExtensionComponent component;
  private final JLabel tab = new JLabel();

  private VcsCloneDialog(Project project, VcsCloneDialogExtension extension) {
    super(project);
    this.extension = extension;
    component = extension.createMainComponent(project, ModalityState.any());
    setTitle("Get from Version Control");
    component.setDialogStateListener(new VcsCloneDialogComponentStateListener() {
      @Override public void onOkActionNameChanged(String name) {
        setOKButtonText(name);
      }

      @Override public void onOkActionEnabled(boolean enabled) {
        setOKActionEnabled(enabled);
      }

      @Override public void onListItemChanged() {
        showTab();
      }
    });
    init();
    component.onComponentSelected();
  }

  private void showTab() {
    tab.setIcon(extension.getIcon());
    tab.setText("<html><b>" + extension.getName() + "</b><br>" + extension.getAdditionalStatusLines().stream()
      .map(VcsCloneDialogExtensionStatusLine::getText).collect(Collectors.joining("<br>")) + "</html>");
  }

  @Override protected JComponent createCenterPanel() {
    showTab();
    JPanel p = new JPanel(new BorderLayout(12, 0));
    p.add(tab, BorderLayout.WEST);
    p.add(component.getView(), BorderLayout.CENTER);
    p.setPreferredSize(new Dimension(760, 480));
    return p;
  }

  @Override public JComponent getPreferredFocusedComponent() {
    return component.getPreferredFocusedComponent();
  }

  @Override protected List<ValidationInfo> doValidateAll() {
    return component.doValidateAll();
  }

  @Override protected void dispose() {
    Disposer.dispose(component);
  }

  public void doClone(CheckoutProvider.Listener listener) {
    component.doClone(listener);
  }

  public static final class Builder {
    private final Project project;

    public Builder(Project project) {
      this.project = project;
    }

    /** The dialog on the registered extension of that class. */
    public VcsCloneDialog forExtension(Class<? extends VcsCloneDialogExtension> type) {
      for (Object e : ApplicationManager.getApplication().getExtensions("vcsCloneDialogExtension")) {
        if (type.isInstance(e)) return new VcsCloneDialog(project, (VcsCloneDialogExtension) e);
      }
      throw new IllegalStateException(type.getName() + " isn't registered");
    }
  }
}
