/*
 * Keeps the signed-in account as an application service: server, login, grant kind and expiry are
 * saved in the platform's XML state, while the access and refresh tokens go as one JSON string
 * into the password safe under a key per server. Accounts are connected through a browser OAuth
 * code exchange with a verifier, or with a pasted token checked against the API first. token()
 * hands out the stored access token and renews an OAuth grant when it nears expiry. Sign-out and
 * server changes revoke the old refresh grant. Secret reads, secret writes and settings changes
 * run under the renewing lock, and each change ends by running the onChange listeners.
 */
package com.nornetix.jetbrains;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One instance per application, reached through get(); the platform persists getState() and hands
 * saved state back through loadState().
 */
@Service(Service.Level.APP)
@State(name = "Nornetix", storages = @Storage("nornetix.xml"))
public final class Accounts implements PersistentStateComponent<Accounts.Settings> {

    private static final Logger LOG = Logger.getInstance(Accounts.class);

    /** Renew the access token this long before it expires. */
    private static final long RENEW_BEFORE_MS = 10 * 60 * 1000L;
    /** How long to wait for the browser round trip before giving up. */
    private static final long SIGN_IN_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Public fields so the platform can serialize them; no token is kept here. A null login means
     * signed out, and expiresAt is epoch milliseconds, zero for pasted tokens and after forget().
     */
    public static final class Settings {
        public String server = "https://nornetix.com";
        public String login;
        public String kind;
        public long expiresAt;
    }

    /** A connected account as far as the rest of the plugin is concerned. */
    public record Account(String server, String login, boolean oauth) {}

    /**
     * Replaced wholesale by loadState(), so account() and token() copy it into a local before
     * reading several fields.
     */
    private Settings settings = new Settings();
    /**
     * Copy-on-write, so changed() can iterate while listeners are added or removed from other
     * threads.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** Renewing stores a new refresh token, so two callers renewing at once could each
     *  spend the same refresh token. Every read and write of the stored secret
     *  therefore happens under this lock. */
    private final Object renewing = new Object();

    public static Accounts get() {
        return ApplicationManager.getApplication().getService(Accounts.class);
    }

    @Override
    public Settings getState() {
        return settings;
    }

    @Override
    public void loadState(Settings state) {
        settings = state;
    }

    // --- the server ---

    public String server() {
        // Normalized on every read, so a raw value restored by loadState() is still compared and
        // used in normalized form.
        return Util.normalizeServer(settings.server);
    }

    public void setServer(String value) {
        String next = Util.normalizeServer(value);
        // An unchanged server returns before anything is forgotten or any listener runs.
        if (next.equals(server())) {
            return;
        }
        String previous = server();
        Secret old;
        synchronized (renewing) {
            // The secret is read and forgotten before settings.server changes, because
            // attributes() keys on server(); switching first would clear the new server's entry
            // and leave the old one. Only an OAuth grant has a refresh token worth revoking.
            old = "oauth".equals(settings.kind) ? secret() : null;
            forget();
            settings.server = next;
        }
        if (old != null && old.refresh() != null) {
            // previous is captured so the revoke goes to the old server even though settings now
            // name the new one; the network call runs on a pooled thread rather than the caller's.
            ApplicationManager.getApplication().executeOnPooledThread(() -> revoke(previous, old.refresh()));
        }
        changed();
    }

    // --- connected state ---

    public Account account() {
        Settings s = settings;
        // Null when signed out.
        return s.login == null ? null : new Account(server(), s.login, "oauth".equals(s.kind));
    }

    public void onChange(Runnable listener, Disposable parent) {
        listeners.add(listener);
        // The listener is removed when parent is disposed, so callers never unregister by hand.
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    private void changed() {
        for (Runnable l : listeners) {
            l.run();
        }
    }

    // --- secrets ---

    private CredentialAttributes attributes(String server) {
        // The server is part of the key, so each server has its own stored tokens.
        return new CredentialAttributes("Nornetix — " + server);
    }

    private record Secret(String access, String refresh) {}

    private Secret secret() {
        Credentials credentials = PasswordSafe.getInstance().get(attributes(server()));
        String raw = credentials == null ? null : credentials.getPasswordAsString();
        // Null when no credentials exist for the current server or the stored password is empty.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        Map<String, Object> o = Json.object(Json.parse(raw));
        return new Secret(Json.string(o, "access"), Json.string(o, "refresh"));
    }

    private void store(String login, String kind, String access, String refresh, long expiresAt) {
        // Writes {"access":...} and adds "refresh" only when one exists; the login becomes the
        // credential's user name. Callers hold renewing.
        String json = "{\"access\":" + Json.quote(access)
                + (refresh == null ? "" : ",\"refresh\":" + Json.quote(refresh)) + "}";
        PasswordSafe.getInstance().set(attributes(server()), new Credentials(login, json));
        settings.login = login;
        settings.kind = kind;
        settings.expiresAt = expiresAt;
    }

    private void forget() {
        // Stores null credentials for the current server and clears login, kind and expiry, so
        // account() then returns null.
        PasswordSafe.getInstance().set(attributes(server()), null);
        settings.login = null;
        settings.kind = null;
        settings.expiresAt = 0;
    }

    // --- tokens ---

    /** A token good for the next few minutes, renewing an OAuth grant if it must.
     *  Call this off the EDT: renewing hits the network. */
    public String token() {
        // The whole check and renewal hold the lock, so a second caller waits, then sees the
        // renewed expiry and returns the stored token instead of spending the old refresh token
        // again.
        synchronized (renewing) {
            Settings s = settings;
            if (s.login == null) {
                return null;
            }
            Secret secret = secret();
            if (secret == null || secret.access() == null) {
                return null;
            }
            // A pasted token has no expiry and never renews.
            if (!"oauth".equals(s.kind) || s.expiresAt - System.currentTimeMillis() > RENEW_BEFORE_MS) {
                // Reached for a pasted token or when more than RENEW_BEFORE_MS remains: with 11
                // minutes left, 660000 > 600000 returns the stored token; with 9 minutes left,
                // 540000 is not, and renewal follows.
                return secret.access();
            }
            if (secret.refresh() == null) {
                // An OAuth grant close to expiry without a refresh token cannot be renewed.
                return null;
            }
            try {
                // LinkedHashMap keeps the form fields in insertion order in the encoded body.
                Map<String, String> form = new LinkedHashMap<>();
                form.put("grant_type", "refresh_token");
                form.put("refresh_token", secret.refresh());
                form.put("client_id", Util.clientId(server()));
                // Api.Failure extends IOException, so its catch must come first: a 4xx answer
                // or one without access_token lands there, while network errors and 5xx answers
                // reach the IOException branch.
                Map<String, Object> t = tokenRequest(form);
                // The login is kept; the answer's refresh token replaces the spent one, and if it
                // carries none the next renewal returns null.
                store(s.login, "oauth", Json.string(t, "access_token"), Json.string(t, "refresh_token"), expiry(t));
                // Listeners run here while this thread still holds renewing.
                changed();
                return Json.string(t, "access_token");
            } catch (Api.Failure rejected) {
                // The connection is gone for good. Say so rather than failing the push
                // that needed the token: every later push would fail the same way.
                LOG.info("Renewing the Nornetix token failed: " + rejected.getMessage());
                forget();
                changed();
                notifySignedOut("Your Nornetix sign-in has expired or was disconnected. "
                        + "Sign in again to keep cloning and pushing.");
                return null;
            } catch (IOException offline) {
                // No network, or a server failing for now. The token may still have a few
                // minutes left; only give up on it outright once it is actually dead.
                LOG.warn("Renewing the Nornetix token failed", offline);
                // Example: offline with 4 minutes left, expiresAt is still ahead, so the old
                // access token is returned; once it has passed, null.
                return s.expiresAt > System.currentTimeMillis() ? secret.access() : null;
            }
        }
    }

    private static long expiry(Map<String, Object> token) {
        // expires_in is seconds and defaults to 3600; an answer with 7200 gives now plus 7,200,000
        // ms.
        return System.currentTimeMillis() + Json.number(token, "expires_in", 3600L) * 1000L;
    }

    /** Exchange a grant at the token endpoint and return the JSON it answered. */
    private Map<String, Object> tokenRequest(Map<String, String> form) throws IOException {
        // No bearer token: the form fields identify the client. The body is parsed whatever the
        // status, because send() reads error answers too.
        Api.Response r = Api.send("POST", server() + "/oauth/token", null,
                "application/x-www-form-urlencoded", Util.form(form));
        Map<String, Object> o;
        try {
            o = Json.object(Json.parse(r.body()));
        } catch (RuntimeException notJson) {
            // An error page that isn't JSON, as a proxy sends in a maintenance window, is read as
            // an answer without access_token.
            o = Map.of();
        }
        // The error text prefers error_description, then error, then Api.message's status text.
        if (r.status() / 100 != 2 || Json.string(o, "access_token") == null) {
            String d = Json.string(o, "error_description");
            String message =
                    d != null ? d : Json.string(o, "error") != null ? Json.string(o, "error") : Api.message(r);
            // A 5xx answer is the server failing for now, as in a maintenance window, not a
            // rejection: it is thrown like a network error, so a renewal keeps the grant.
            if (r.status() / 100 == 5) throw new IOException(message);
            throw new Api.Failure(r.status(), message);
        }
        return o;
    }

    public Api api() {
        // May renew over the network through token(); null when signed out or no usable token
        // remains.
        String t = token();
        return t == null ? null : new Api(server(), t);
    }

    // --- signing in ---

    /** Open the browser and wait for Nornetix to send the user back. Returns when the
     *  account is connected. Throws {@link ProcessCanceledException} if the user clicks
     *  Cancel. Call off the EDT. */
    public Account signInWithBrowser(ProgressIndicator indicator) throws Exception {
        // Read once, so the whole round trip and exchange use the same server even if setServer()
        // runs meanwhile.
        String server = server();
        // The verifier stays local until the exchange; the browser only receives its challenge
        // along with the state.
        String verifier = Util.random(32);
        String state = Util.random(16);

        // Closing the loopback happens whether sign-in succeeds, times out, fails or is cancelled.
        try (Loopback loopback = new Loopback()) {
            String redirect = loopback.redirectUri();

            indicator.setText("Waiting for you to approve the connection in your browser…");
            BrowserUtil.browse(Util.authorizeUrl(server, redirect, Util.challenge(verifier), state));

            String query = null;
            long end = System.currentTimeMillis() + SIGN_IN_TIMEOUT_MS;
            while (query == null) {
                indicator.checkCanceled();
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Signing in took too long. Try again.");
                }
                try {
                    // Each wait lasts at most 250 ms, so cancel and the overall timeout are
                    // checked about four times a second.
                    query = loopback.query.get(250, TimeUnit.MILLISECONDS);
                } catch (TimeoutException tryAgain) {
                    // Polling again lets the loop see the cancel flag.
                } catch (ExecutionException failed) {
                    // A failure inside the loopback's future surfaces with its cause instead of
                    // the ExecutionException wrapper.
                    throw new IllegalStateException(failed.getCause());
                }
            }

            // The callback query is read against the state sent and the server, yielding the code
            // for the exchange.
            String code = Util.readCallback(query, state, server);

            indicator.setText("Signing in…");
            Map<String, String> form = new LinkedHashMap<>();
            form.put("grant_type", "authorization_code");
            form.put("code", code);
            form.put("redirect_uri", redirect);
            form.put("client_id", Util.clientId(server));
            form.put("code_verifier", verifier);
            Map<String, Object> t = tokenRequest(form);

            // Ask who this is for before touching storage. If the account is unreachable,
            // the previous connection must survive: nothing has been revoked yet.
            String access = Json.string(t, "access_token");
            // Throws before the lock is taken when the new token cannot read the user, leaving the
            // current connection stored.
            String login = Json.string(new Api(server, access).user(), "login");

            synchronized (renewing) {
                // setServer() takes this lock too, so the check holds until the tokens are stored.
                if (!server.equals(server())) {
                    throw new IllegalStateException("The Nornetix server changed while signing in. Try again.");
                }
                // Revoke any earlier OAuth grant so the access it carried can no longer
                // be renewed. Take the refresh token before storing over it.
                revokeCurrent();
                store(login, "oauth", access, Json.string(t, "refresh_token"), expiry(t));
            }
        }
        // Runs outside the lock and after the loopback is closed.
        changed();
        return account();
    }

    /** Sign in with a personal access token. It is checked against the API first. */
    public Account signInWithToken(String token) throws IOException {
        // user() must succeed before anything stored is touched; the token is then stored as kind
        // "token" with no refresh and expiry 0, so token() returns it unchanged.
        String t = token.trim();
        String login = Json.string(new Api(server(), t).user(), "login");
        synchronized (renewing) {
            revokeCurrent();
            store(login, "token", t, null, 0);
        }
        changed();
        return account();
    }

    public void signOut() {
        synchronized (renewing) {
            // Revoking first matters: revokeCurrent reads the refresh token that forget() is about
            // to clear.
            revokeCurrent();
            forget();
        }
        changed();
    }

    /** Drop the current OAuth grant on the server. */
    private void revokeCurrent() {
        // Callers hold renewing; a pasted token has no grant to revoke.
        if (!"oauth".equals(settings.kind)) {
            return;
        }
        Secret old = secret();
        if (old != null && old.refresh() != null) {
            revoke(server(), old.refresh());
        }
    }

    /** Tell the server to drop this IDE's authorization. Best effort. */
    private static void revoke(String server, String refreshToken) {
        // Static, taking the server explicitly, so setServer() can revoke against the previous
        // server from another thread.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("token", refreshToken);
        form.put("client_id", Util.clientId(server));
        try {
            Api.send("POST", server + "/oauth/revoke", null,
                    "application/x-www-form-urlencoded", Util.form(form));
        } catch (IOException stillLocallySignedOut) {
            // Only logged: the local state is cleared by the caller either way.
            LOG.warn("Disconnecting the IDE on Nornetix failed", stillLocallySignedOut);
        }
    }

    private void notifySignedOut(String text) {
        Notification expired = new Notification("Nornetix", "Nornetix", text, NotificationType.WARNING);
        // The action expires the notification once clicked and starts the browser sign-in again.
        expired.addAction(NotificationAction.createSimpleExpiring("Sign In…",
                () -> SignInDialogs.signInWithBrowser(null, null)));
        Notifications.Bus.notify(expired);
    }
}
