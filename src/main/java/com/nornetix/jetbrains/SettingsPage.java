/*
 * Builds the IDE settings panel that shows the signed-in account with sign-in and sign-out
 * controls and edits the server address kept by Accounts. createComponent makes the widgets,
 * registers an Accounts change listener under a Disposable, and calls reset to load the server
 * text and account label. The platform then calls isModified, apply and reset, and finally
 * disposeUIResources, which disposes that Disposable and clears the fields. Sign-in callbacks and
 * the change listener both refresh the panel through update, which does nothing once the fields
 * are cleared.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;

/**
 * Nornetix settings: the account (with sign in / out) and the server, so the plugin can drive a
 * self-hosted Nornetix.
 */
public final class SettingsPage implements Configurable {
    private JBTextField server;
    private JBLabel account;
    private JButton signIn;
    private ActionLink useToken;
    private ActionLink signOut;
    /**
     * Parent passed to Accounts.onChange for the listener; created in createComponent and disposed
     * in disposeUIResources.
     */
    private Disposable disposable;

    @Override
    public @Nls String getDisplayName() {
        return "Nornetix";
    }

    @Override
    public JComponent createComponent() {
        disposable = Disposer.newDisposable();
        server = new JBTextField();
        account = new JBLabel();
        signIn = new JButton("Sign In with Browser…");
        // A null project is passed to the sign-in dialog; after a successful sign-in, update
        // refreshes the label and buttons at once.
        signIn.addActionListener(e -> SignInDialogs.signInWithBrowser(null, x -> update()));
        useToken = Plugin.link("Use an access token…", () -> SignInDialogs.signInWithToken(null, x -> update()));
        // Sign-out runs on a pooled thread and refreshes nothing here; only the onChange listener
        // below calls update.
        signOut = Plugin.link("Sign out", () -> ApplicationManager.getApplication()
                .executeOnPooledThread(() -> Accounts.get().signOut()));
        // The listener may fire on any thread, so update is posted to the UI thread;
        // ModalityState.any lets it run while the modal settings dialog is open.
        Accounts.get().onChange(() -> ApplicationManager.getApplication()
                .invokeLater(this::update, ModalityState.any()), disposable);

        var buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0));
        buttons.add(signIn);
        buttons.add(useToken);
        buttons.add(signOut);

        var serverHelp = new JBLabel("Change it only for a self-hosted Nornetix. Changing it signs you out.");
        serverHelp.setForeground(UIUtil.getContextHelpForeground());

        var gitHelp = new JBLabel("<html>When you're signed in, Git uses this account for the server: clone, "
                + "pull and push need no password.</html>");
        gitHelp.setForeground(UIUtil.getContextHelpForeground());

        // Loads the server text and account state before the panel is returned.
        reset();
        return FormBuilder.createFormBuilder()
                .addLabeledComponent("Account:", account)
                .addComponentToRightColumn(buttons)
                .addComponentToRightColumn(gitHelp)
                .addSeparator()
                .addLabeledComponent("Server:", server)
                .addComponentToRightColumn(serverHelp)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
    }

    /**
     * Shows the login, the server host and, for non-OAuth accounts, an "(access token)" marker,
     * and shows either both sign-in controls or only sign out. The null check covers callbacks
     * that arrive after disposeUIResources has cleared the fields.
     */
    private void update() {
        if (account == null) {
            return;
        }
        var a = Accounts.get().account();
        account.setText(a == null ? "Not signed in" : "<html><b>" + a.login() + "</b> on "
                + Util.host(a.server()) + (a.oauth() ? "" : " (access token)") + "</html>");
        signIn.setVisible(a == null);
        useToken.setVisible(a == null);
        signOut.setVisible(a != null);
    }

    @Override
    public boolean isModified() {
        // Compares trimmed text, so added spaces alone don't count as a change; false before the
        // panel exists.
        return server != null && !server.getText().trim().equals(Accounts.get().server());
    }

    @Override
    public void apply() throws ConfigurationException {
        try {
            // setServer gets the untrimmed text; its IllegalArgumentException message is shown as
            // a ConfigurationException, and reset is then skipped.
            Accounts.get().setServer(server.getText());
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException(e.getMessage());
        }
        // Reloads from Accounts so the field and account label show what was stored.
        reset();
    }

    @Override
    public void reset() {
        if (server == null) {
            return;
        }
        server.setText(Accounts.get().server());
        update();
    }

    @Override
    public void disposeUIResources() {
        if (disposable != null) {
            Disposer.dispose(disposable);
        }
        // The button fields stay set, but update checks only account, so clearing it stops later
        // refreshes.
        disposable = null;
        server = null;
        account = null;
    }
}
