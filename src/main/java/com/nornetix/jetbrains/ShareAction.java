/*
 * Implements an IDE action that publishes the project's first Git repository as a new Nornetix
 * repository. actionPerformed checks that there is a commit on a branch and signs in through the
 * browser if no account is set. chooseAndShare then loads the possible owners in a modal task and
 * shows ShareDialog, and share creates the repository, adds a remote and pushes the branch in a
 * background task. Failures before the dialog appear in an error dialog; failures while sharing
 * end in an error notification, and success in a notification with a link to the new repository.
 */
package com.nornetix.jetbrains;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;

import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitLineHandler;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Share Project on Nornetix: creates a new repository on Nornetix, adds it as a remote and pushes
 * the current branch.
 */
public final class ShareAction extends DumbAwareAction {
    /**
     * Allowed repository names: 1 to 100 letters, digits, dots, underscores or hyphens; doValidate
     * also rejects "." and "..".
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,100}");

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // BGT means the platform calls update on a background thread.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        var project = e.getProject();
        // Hidden when there is no project or for the IDE's default project.
        e.getPresentation().setEnabledAndVisible(project != null && !project.isDefault());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        var project = e.getProject();
        if (project == null) {
            return;
        }
        var repos = GitRepositoryManager.getInstance(project).getRepositories();
        if (repos.isEmpty()) {
            Messages.showInfoMessage(project, "This project isn't a Git repository yet. Choose VCS → "
                    + "Create Git Repository, commit your files, then share it.", "Share Project on Nornetix");
            return;
        }
        // When the project has several Git roots, only the first is shared.
        var repo = repos.get(0);
        // A null revision means no commit yet, and a null branch name means no current branch, as
        // with a detached HEAD; either way there is no branch to push.
        if (repo.getCurrentRevision() == null || repo.getCurrentBranchName() == null) {
            Messages.showInfoMessage(project, "Commit your files on a branch first, then share the project.",
                    "Share Project on Nornetix");
            return;
        }

        if (Accounts.get().account() == null) {
            // chooseAndShare runs only after a successful sign-in; a failed or cancelled sign-in
            // ends the action here.
            SignInDialogs.signInWithBrowser(project, signedIn -> chooseAndShare(project, repo));
        } else {
            chooseAndShare(project, repo);
        }
    }

    /**
     * Fetches the owner list in a cancellable modal task off the UI thread, then shows the dialog
     * from onSuccess on the UI thread.
     */
    private static void chooseAndShare(Project project, GitRepository repo) {
        ProgressManager.getInstance().run(new Task.Modal(project, "Share Project on Nornetix", true) {
            private Accounts.Account account;
            private List<String> owners = List.of();
            private String error;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Kept so onSuccess can tell the user's own login from an organization.
                account = Accounts.get().account();
                try {
                    var api = Accounts.get().api();
                    // A null api is reported as not signed in; the message is shown later by
                    // onSuccess.
                    if (api == null) {
                        error = "Sign in to Nornetix first.";
                        return;
                    }
                    var all = new ArrayList<String>();
                    // The login comes first, so the combo box selects it by default; organizations
                    // follow in the order api.orgs returns.
                    all.add(account.login());
                    all.addAll(api.orgs());
                    owners = all;
                } catch (Exception ex) {
                    // Errors are stored rather than thrown, so onSuccess can show them in a dialog
                    // on the UI thread; one without a message is shown by its type instead.
                    error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }
            }

            @Override
            public void onSuccess() {
                if (error != null) {
                    Messages.showErrorDialog(project, error, "Share Project on Nornetix");
                    return;
                }
                var dialog = new ShareDialog(project, owners, Util.folderName(repo.getRoot().getName()));
                if (!dialog.showAndGet()) {
                    return;
                }
                // Choosing your own login means a personal repository, passed as a null org; any
                // other owner is passed as the organization. Example: with login abc, picking abc
                // gives null, and picking team-x passes team-x.
                var org = dialog.owner().equals(account.login()) ? null : dialog.owner();
                share(project, repo, org, dialog.name(), dialog.isPrivate());
            }
        });
    }

    private static void share(Project project, GitRepository repo, @Nullable String org, String name, boolean isPrivate) {
        // Read on the UI thread before the task starts, so the push uses the branch that was
        // current when the dialog closed.
        var branch = repo.getCurrentBranchName();
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Sharing on Nornetix", true) {
            private Repo created;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                var api = Accounts.get().api();
                if (api == null) {
                    // Exceptions thrown from run go to onThrowable, which shows their message in
                    // an error notification.
                    throw new IllegalStateException("Sign in to Nornetix first.");
                }
                try {
                    indicator.setText("Creating the repository…");
                    created = api.createRepo(org, name, isPrivate);
                } catch (Exception ex) {
                    throw new IllegalStateException("Nornetix couldn't create the repository: " + ex.getMessage(), ex);
                }
                // Never touch an existing "origin"; the new remote is "nornetix" then.
                boolean hasOrigin = repo.getRemotes().stream().map(GitRemote::getName).anyMatch("origin"::equals);
                // Example: with remotes origin and upstream, the new remote is named nornetix;
                // with no remotes, it is named origin.
                String remote = hasOrigin ? "nornetix" : "origin";
                var add = Git.getInstance().addRemote(repo, remote, created.cloneUrl());
                if (!add.success()) {
                    throw new IllegalStateException("Adding the remote failed: "
                            + add.getErrorOutputAsJoinedString());
                }
                // Refreshes the cached repository state so it includes the new remote before
                // pushing.
                repo.update();
                indicator.setText("Pushing " + branch + "…");
                var push = new GitLineHandler(project, repo.getRoot(), GitCommand.PUSH);
                // Gives the handler the clone URL as well as the remote name passed in the
                // arguments.
                push.setUrl(created.cloneUrl());
                // --set-upstream makes the local branch track the new remote; the refspec pushes
                // the branch to the same name, e.g. main goes from refs/heads/main to
                // refs/heads/main.
                push.addParameters("--set-upstream", remote, "refs/heads/" + branch + ":refs/heads/" + branch);
                var pushed = Git.getInstance().runCommand(push);
                // Refreshed whether or not the push succeeded, since adding the remote changed the
                // repository either way.
                repo.update();
                if (!pushed.success()) {
                    // The repository already exists on the server at this point, and the message
                    // tells the user so.
                    throw new IllegalStateException("Created " + created.fullName() + ", but pushing failed: "
                            + pushed.getErrorOutputAsJoinedString());
                }
            }

            @Override
            public void onSuccess() {
                // created is set whenever run finishes without throwing, so it is non-null here.
                var notification = new Notification("Nornetix", "Shared on Nornetix",
                        "Pushed " + branch + " to " + created.fullName() + ".", NotificationType.INFORMATION);
                // The action opens the repository page in the browser and expires the
                // notification.
                notification.addAction(NotificationAction.createSimpleExpiring("Open on Nornetix",
                        () -> BrowserUtil.browse(created.htmlUrl())));
                Notifications.Bus.notify(notification, project);
            }

            @Override
            public void onThrowable(@NotNull Throwable error) {
                // String.valueOf turns a null message into the text "null" instead of failing.
                Notifications.Bus.notify(new Notification("Nornetix", "Sharing on Nornetix failed",
                        String.valueOf(error.getMessage()), NotificationType.ERROR), project);
            }
        });
    }

    /**
     * Collects owner, name and privacy; showAndGet returns true only after doValidate accepts the
     * name.
     */
    private static final class ShareDialog extends DialogWrapper {
        private final ComboBox<String> owner;
        private final JBTextField name;
        /**
         * Private is checked by default.
         */
        private final JBCheckBox isPrivate = new JBCheckBox(
                "Private: only people and teams you give access can see it", true);

        ShareDialog(Project project, List<String> owners, String defaultName) {
            super(project);
            // Owners appear in the given order and the first is preselected; from chooseAndShare
            // that is the user's login.
            owner = new ComboBox<>(owners.toArray(String[]::new));
            name = new JBTextField(defaultName);
            setTitle("Share Project on Nornetix");
            setOKButtonText("Share");
            init();
        }

        @Override
        protected @Nullable JComponent createCenterPanel() {
            return FormBuilder.createFormBuilder()
                    .addLabeledComponent("Owner:", owner)
                    .addLabeledComponent("Repository name:", name)
                    .addComponent(isPrivate)
                    .getPanel();
        }

        @Override
        public @Nullable JComponent getPreferredFocusedComponent() {
            return name;
        }

        @Override
        protected @Nullable ValidationInfo doValidate() {
            var n = name.getText().trim();
            // Checks the trimmed text, as name() returns it; "." and ".." match the pattern but
            // are rejected. Example: " my.app " passes as "my.app", while "my app" fails on the
            // space.
            if (!NAME.matcher(n).matches() || n.equals(".") || n.equals("..")) {
                return new ValidationInfo("Use letters, digits, '.', '-' or '_'", name);
            }
            return null;
        }

        String owner() {
            // The cast is needed because getSelectedItem returns Object; the box isn't editable,
            // so the value is one of the listed owners.
            return (String) owner.getSelectedItem();
        }

        String name() {
            return name.getText().trim();
        }

        boolean isPrivate() {
            return isPrivate.isSelected();
        }
    }
}
