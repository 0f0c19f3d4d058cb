// Stand-in for the IDE's Git plugin (Git4Idea): clones a repository with git in a background task, then tells the listener.
package git4idea.checkout;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitCommandResult;
import git4idea.commands.GitLineHandler;

import java.io.File;

public final class GitCheckoutProvider {
  private GitCheckoutProvider() {}

  public static void clone(Project project, Git git, CheckoutProvider.Listener listener, VirtualFile destinationParent,
                           String sourceRepositoryURL, String directoryName, String parentDirectory) {
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Cloning " + sourceRepositoryURL, true) {
      private GitCommandResult result;

      @Override public void run(ProgressIndicator indicator) {
        GitLineHandler h = new GitLineHandler(project, destinationParent, GitCommand.CLONE);
        h.setUrl(sourceRepositoryURL);
        h.addParameters(sourceRepositoryURL, directoryName);
        result = git.runCommand(h);
      }

      @Override public void onSuccess() {
        if (result.success()) {
          listener.directoryCheckedOut(new File(parentDirectory, directoryName));
        } else {
          Notifications.Bus.notify(new Notification("Git", "Clone failed", result.getErrorOutputAsJoinedString(),
            NotificationType.ERROR), project);
        }
        listener.checkoutCompleted();
      }
    });
  }
}
