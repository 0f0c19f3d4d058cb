/*
 * One test a job, through the plugin's classes as plugin.xml registers them in the host stand-in,
 * against the server replacement.
 */
package com.nornetix.jetbrains;

import static com.nornetix.jetbrains.Host.PAT;
import static com.nornetix.jetbrains.Host.SERVER;
import static com.nornetix.jetbrains.Host.await;
import static com.nornetix.jetbrains.Host.click;
import static com.nornetix.jetbrains.Host.edt;
import static com.nornetix.jetbrains.Host.find;
import static com.nornetix.jetbrains.Host.git;
import static com.nornetix.jetbrains.Host.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.notification.EventLog;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.AuthData;

import git4idea.remote.GitHttpAuthDataProvider;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JobsTest {
    @Test
    void browserSignInConnectsTheSeededUser() {
        Accounts.Account a = Host.browserSignIn();
        assertEquals("ada", a.login());
        assertTrue(a.oauth());
        assertEquals(SERVER.url(), a.server());

        // The server changes while the browser is out: nothing is stored under the new one.
        String other = SERVER.url().replace("127.0.0.1", "localhost");
        ProgressIndicator indicator = new ProgressIndicator() {
            @Override
            public void setText(String text) {
                if (text.equals("Signing in…")) Accounts.get().setServer(other);
            }
        };
        assertThrows(IllegalStateException.class, () -> Host.reset().signInWithBrowser(indicator));
        assertNull(Accounts.get().account());
    }

    @Test
    void tokenSignInConnectsAndARejectedTokenSaysSo() {
        Host.reset();
        CompletableFuture<Accounts.Account> rejected = tokenSignIn("nope");
        Window error = window("Nornetix", JOptionPane.class);
        assertEquals("Signing in to Nornetix failed: Nornetix didn't accept that token.",
                find(error, JOptionPane.class, p -> true).getMessage());
        edt(error::dispose);
        assertTrue(!rejected.isDone() && Accounts.get().account() == null);

        CompletableFuture<Accounts.Account> accepted = tokenSignIn(PAT);
        Accounts.Account a = await(() -> accepted.getNow(null));
        assertEquals("ada", a.login());
        assertEquals(PAT, Accounts.get().token());
    }

    /** Types the token into the password box; the future completes when the sign-in succeeds. */
    private static CompletableFuture<Accounts.Account> tokenSignIn(String token) {
        CompletableFuture<Accounts.Account> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> SignInDialogs.signInWithToken(null, done::complete));
        Window w = window("Sign In to Nornetix with a Token", JPasswordField.class);
        edt(() -> find(w, JPasswordField.class, f -> true).setText(token));
        click(w, "OK");
        return done;
    }

    @Test
    void signOutForgetsTheAccountAndTheServerDropsTheGrant() {
        Host.browserSignIn();
        String token = Accounts.get().token();
        Accounts.get().signOut();
        assertNull(Accounts.get().account());
        assertNull(Accounts.get().token());
        Api.Failure f = assertThrows(Api.Failure.class, () -> new Api(SERVER.url(), token).user());
        assertEquals(401, f.status);
    }

    @Test
    void changingTheServerNormalisesRefusesBadInputAndSignsOut() throws Exception {
        Host.reset().signInWithToken(PAT);
        SettingsPage page = new SettingsPage();
        JBTextField server = find((Container) page.createComponent(), JBTextField.class, f -> true);
        int port = Integer.parseInt(SERVER.url().replaceAll(".*:", ""));

        server.setText("ftp://example.com");
        assertEquals("The server address must start with https:// or http://.",
                assertThrows(ConfigurationException.class, page::apply).getMessage());
        assertEquals("ada", Accounts.get().account().login());

        server.setText("  HTTP://LocalHost:" + port + "/ ");
        assertTrue(page.isModified());
        page.apply();
        assertEquals("http://localhost:" + port, Accounts.get().server());
        assertEquals("http://localhost:" + port, server.getText());
        assertNull(Accounts.get().account());
        page.disposeUIResources();
    }

    @Test
    void nearExpiryTheTokenIsRenewedAndARefusedRenewalSignsOut() throws Exception {
        Host.browserSignIn();
        Accounts accounts = Accounts.get();
        String access = accounts.token();
        String refresh = refreshToken();
        accounts.getState().expiresAt = System.currentTimeMillis() + 60_000;

        String renewed = accounts.token();
        assertNotEquals(access, renewed);
        assertEquals("ada", new Api(SERVER.url(), renewed).user().get("login"));
        assertEquals(400, tokenRequest("grant_type=refresh_token&client_id=com.nornetix&refresh_token=" + refresh));

        // A maintenance window keeps the grant and the token while it lasts.
        SERVER.maintenance = true;
        accounts.getState().expiresAt = System.currentTimeMillis() + 60_000;
        assertEquals(renewed, accounts.token());
        SERVER.maintenance = false;
        assertEquals("ada", accounts.account().login());

        // The grant is dropped on the server, so the next renewal is refused.
        Api.send("POST", SERVER.url() + "/oauth/revoke", null, "application/x-www-form-urlencoded",
                "client_id=com.nornetix&token=" + refreshToken());
        accounts.getState().expiresAt = System.currentTimeMillis() + 60_000;
        int before = EventLog.notifications().size();
        assertNull(accounts.token());
        assertNull(accounts.account());
        Notification n = EventLog.notifications().get(before);
        assertTrue(n.getContent().startsWith("Your Nornetix sign-in has expired"), n.getContent());
        assertEquals("Sign In…", ((NotificationAction) n.getActions().get(0)).getText());
    }

    private static String refreshToken() {
        String secret = PasswordSafe.getInstance().get(new CredentialAttributes("Nornetix — " + SERVER.url()))
                .getPasswordAsString();
        return Json.string(Json.object(Json.parse(secret)), "refresh");
    }

    private static int tokenRequest(String form) throws Exception {
        return Api.send("POST", SERVER.url() + "/oauth/token", null, "application/x-www-form-urlencoded", form).status();
    }

    @Test
    void theCloneTabListsFiltersPinsChecksTheDirectoryAndClones() throws Exception {
        Host.reset().signInWithToken(PAT);
        SwingUtilities.invokeLater(() -> new CloneAction().actionPerformed(new AnActionEvent(null)));
        Window w = window("Get from Version Control", JBList.class);
        @SuppressWarnings("unchecked")
        JBList<Repo> list = find(w, JBList.class, l -> true);
        // More than one page of 100.
        await(() -> list.getModel().getSize() > 100);

        JBTextField search = find(w, SearchTextField.class, s -> true).getTextEditor();
        edt(() -> search.setText("BERNOULLI numbers"));
        assertEquals(1, list.getModel().getSize());
        assertEquals("ada/bernoulli", list.getSelectedValue().fullName());

        edt(() -> search.setText("grace/compiler"));
        await(() -> list.getModel().getSize() > 0 && list.getModel().getElementAt(0).fullName().equals("grace/compiler"));
        SERVER.maintenance = true;
        edt(() -> search.setText("grace/missing"));
        await(() -> list.getEmptyText().getText().equals("Couldn't search Nornetix: Nornetix answered 503"));
        SERVER.maintenance = false;
        edt(() -> search.setText(SERVER.url() + "/analytical/cards/tree/main"));
        await(() -> list.getModel().getSize() == 1 && list.getModel().getElementAt(0).fullName().equals("analytical/cards"));
        assertEquals("analytical/cards", list.getSelectedValue().fullName());

        TextFieldWithBrowseButton directory = find(w, TextFieldWithBrowseButton.class, d -> true);
        Path full = Files.createDirectories(Host.TMP.resolve("full"));
        Files.writeString(full.resolve("file"), "x");
        edt(() -> directory.setText(full.toString()));
        click(w, "Clone");
        await(() -> find(w, JLabel.class, l -> "That directory isn't empty".equals(l.getText())));
        assertTrue(w.isShowing());

        Path dest = Host.TMP.resolve("clones/cards");
        edt(() -> directory.setText(dest.toString()));
        click(w, "Clone");
        await(() -> EventLog.notifications().stream().anyMatch(n -> n.getContent().equals("Cloned into " + dest)));
        assertTrue(Files.isDirectory(dest.resolve(".git")));
    }

    @Test
    void shareCreatesTheRepositoryAddsTheRemoteAndPushes() throws Exception {
        Host.reset().signInWithToken(PAT);
        Path dir = Files.createDirectories(Host.TMP.resolve("projects/share"));
        git(dir, "init", "-q", "-b", "main");
        Files.writeString(dir.resolve("README"), "hello");
        git(dir, "add", ".");
        git(dir, "-c", "user.name=Ada", "-c", "user.email=ada@example.com", "commit", "-q", "-m", "First");
        Project project = new Project(dir);

        share(project, "analytical", "shared-org");
        assertEquals("origin", git(dir, "remote"));
        assertEquals(git(dir, "rev-parse", "HEAD"), git(Host.TMP.resolve("data/analytical/shared-org.git"), "rev-parse", "main"));
        assertEquals("origin/main", git(dir, "rev-parse", "--abbrev-ref", "main@{upstream}"));

        // With origin taken, the new remote is "nornetix"; the repository is the user's own.
        share(project, "ada", "shared-mine");
        assertEquals("nornetix/main", git(dir, "rev-parse", "--abbrev-ref", "main@{upstream}"));
        assertEquals(git(dir, "rev-parse", "HEAD"), git(Host.TMP.resolve("data/ada/shared-mine.git"), "rev-parse", "main"));
    }

    private static void share(Project project, String owner, String name) {
        int before = EventLog.notifications().size();
        SwingUtilities.invokeLater(() -> new ShareAction().actionPerformed(new AnActionEvent(project)));
        Window w = window("Share Project on Nornetix", JComboBox.class);
        JBTextField field = find(w, JBTextField.class, f -> true);
        assertEquals("share", field.getText());
        edt(() -> field.setText("my app"));
        click(w, "Share");
        await(() -> find(w, JLabel.class, l -> "Use letters, digits, '.', '-' or '_'".equals(l.getText())));

        edt(() -> {
            find(w, JComboBox.class, c -> true).setSelectedItem(owner);
            field.setText(name);
        });
        click(w, "Share");
        Notification n = await(() -> EventLog.notifications().stream().skip(before).findFirst().orElse(null));
        assertEquals("Pushed main to " + owner + "/" + name + ".", n.getContent());
    }

    @Test
    void gitGetsTheTokenOnlyForTheSameServerAndLogin() throws Exception {
        Host.reset().signInWithToken(PAT);
        GitHttpAuthDataProvider auth = (GitHttpAuthDataProvider) ApplicationManager.getApplication()
                .getExtensions("gitHttpAuthDataProvider").get(0);
        String repo = SERVER.url() + "/ada/engine.git";
        AuthData data = auth.getAuthData(null, repo);
        assertEquals("ada", data.getLogin());
        assertEquals(PAT, data.getPassword());
        assertEquals(PAT, auth.getAuthData(null, repo, "ADA").getPassword());
        assertEquals(PAT, auth.getAuthData(null, repo, "").getPassword());
        assertNull(auth.getAuthData(null, repo, "grace"));
        assertNull(auth.getAuthData(null, repo.replace("http:", "https:")));
        assertNull(auth.getAuthData(null, repo.replace("127.0.0.1:", "127.0.0.1.evil.example:")));
        assertNull(auth.getAuthData(null, repo.replaceFirst(":(\\d+)", ":1$1")));
        assertNull(auth.getAuthData(null, "not a url"));
        Accounts.get().signOut();
        assertNull(auth.getAuthData(null, repo));
    }
}
