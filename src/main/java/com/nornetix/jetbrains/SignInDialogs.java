/*
 * Offers two ways to sign in to Nornetix: through the browser, or with a pasted access token.
 * Each runs the Accounts sign-in in a cancellable modal task and reports failures in an error
 * dialog posted to the UI thread. The optional callback is called from onSuccess only when an
 * account came back, so a failed sign-in ends the task normally without calling it.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The two ways to sign in. */
final class SignInDialogs {
    private SignInDialogs() {
    }

    /** Sign in with the browser. @param done Called with the account after a successful sign-in; may be null. */
    static void signInWithBrowser(@Nullable Project project, @Nullable Consumer<Accounts.Account> done) {
        ProgressManager.getInstance().run(new Task.Modal(project, "Sign In to Nornetix", true) {
            private Accounts.Account account;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Indeterminate because the browser flow reports no measurable progress.
                indicator.setIndeterminate(true);
                try {
                    account = Accounts.get().signInWithBrowser(indicator);
                } catch (ProcessCanceledException e) {
                    throw e;
                } catch (Exception e) {
                    // Some exceptions have no message; toString then gives at least the class
                    // name.
                    var message = e.getMessage() == null ? e.toString() : e.getMessage();
                    // run is off the UI thread, so the dialog is posted with invokeLater;
                    // ModalityState.any lets it show while modal dialogs are open.
                    ApplicationManager.getApplication().invokeLater(
                            () -> Messages.showErrorDialog(project, "Signing in to Nornetix failed: " + message, "Nornetix"),
                            ModalityState.any());
                }
            }

            @Override
            public void onSuccess() {
                // account stays null after a failure, so the callback is skipped.
                if (account != null && done != null) {
                    done.accept(account);
                }
            }
        });
    }

    // Sign in with a personal access token the user pastes in.
    static void signInWithToken(@Nullable Project project, @Nullable Consumer<Accounts.Account> done) {
        // Used only to build the token page address shown in the prompt.
        var server = Accounts.get().server();
        var token = Messages.showPasswordDialog(project,
                "Paste an access token from " + server + "/settings/tokens. Write access lets you push.",
                "Sign In to Nornetix with a Token", null);
        // Cancel gives null and an empty entry is blank; both end here without contacting the
        // server.
        if (token == null || token.isBlank()) {
            return;
        }
        ProgressManager.getInstance().run(new Task.Modal(project, "Checking the Token with Nornetix", true) {
            private Accounts.Account account;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                try {
                    account = Accounts.get().signInWithToken(token);
                } catch (Exception e) {
                    // A 401 from the server gets a plain message about the token; other failures
                    // show their own message, which may be null.
                    var message = e instanceof Api.Failure failure && failure.status == 401
                            ? "Nornetix didn't accept that token."
                            : e.getMessage();
                    ApplicationManager.getApplication().invokeLater(
                            () -> Messages.showErrorDialog(project, "Signing in to Nornetix failed: " + message,
                                    "Nornetix"), ModalityState.any());
                }
            }

            @Override
            public void onSuccess() {
                if (account != null && done != null) {
                    done.accept(account);
                }
            }
        });
    }
}
