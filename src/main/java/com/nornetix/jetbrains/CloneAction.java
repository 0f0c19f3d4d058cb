/*
 * Opens the platform's clone dialog on CloneExtension, using the default project when the action
 * runs with none, and starts the clone with the project's composite checkout listener only after
 * the user confirms.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.util.ui.cloneDialog.VcsCloneDialog;

import org.jetbrains.annotations.NotNull;

/** Clone menu entry that opens the VCS clone dialog on the Nornetix extension. */
public final class CloneAction extends DumbAwareAction {

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject() != null ? e.getProject() : ProjectManager.getInstance().getDefaultProject();
        VcsCloneDialog dialog = new VcsCloneDialog.Builder(project).forExtension(CloneExtension.class);

        if (dialog.showAndGet()) {
            // Cancelling the dialog skips the clone entirely.
            dialog.doClone(ProjectLevelVcsManager.getInstance(project).getCompositeCheckoutListener());
        }
    }
}
