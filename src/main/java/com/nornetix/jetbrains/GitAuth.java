/*
 * Answers Git's HTTP credential requests with the signed-in account's login and token. `data`
 * hands these out only when the URL matches the account's server by scheme, host and port (checked
 * by `sameServer`), and any login Git asks for matches the account. In every other case the answer
 * is null.
 */
package com.nornetix.jetbrains;

import com.intellij.openapi.project.Project;
import com.intellij.util.AuthData;

import git4idea.remote.GitHttpAuthDataProvider;

import java.net.URI;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Lets Git authenticate to the signed-in server with the account this plugin is signed in as.
@SuppressWarnings("UnstableApiUsage")
public final class GitAuth implements GitHttpAuthDataProvider {
  /**
   * Reports silent operation; `data` only reads stored account state and never prompts.
   */
  @Override public boolean isSilent() { return true; }

  @Override public @Nullable AuthData getAuthData(@NotNull Project project, @NotNull String url) {
    return data(url, null);
  }

  @Override public @Nullable AuthData getAuthData(@NotNull Project project, @NotNull String url, @NotNull String login) {
    return data(url, login);
  }

  /// The token goes only to the signed-in server, and only when git asks for that account's login
  /// or for none.
  private static AuthData data(String url, String login) {
    Accounts accounts = Accounts.get();
    Accounts.Account a = accounts.account();
    // Null when signed out, or when the URL points anywhere other than the account's server.
    if (a == null || !sameServer(url, a.server())) return null;
    // An empty login counts as none; a login is compared case-insensitively.
    if (login != null && !login.isEmpty() && !login.equalsIgnoreCase(a.login())) return null;
    String token = accounts.token();
    // Still null when no token is stored.
    return token == null ? null : new AuthData(a.login(), token);
  }

  /// Exact scheme + host + port: a look-alike host, or `http` where `https` was promised, must
  /// never be given your token.
  static boolean sameServer(String url, String server) {
    try {
      // Malformed input makes `URI.create` throw, which is caught below and returns false.
      URI u = URI.create(url), s = URI.create(server);
      return u.getHost() != null && u.getHost().equalsIgnoreCase(s.getHost())
        && port(u) == port(s)
        && (u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT))
          .equals(s.getScheme().toLowerCase(Locale.ROOT));
    } catch (IllegalArgumentException e) { return false; }
  }

  private static int port(URI u) {
    // `getPort` returns -1 when no port is given; the default is then 80 for `http` and 443 for
    // anything else.
    return u.getPort() != -1 ? u.getPort() : ("http".equalsIgnoreCase(u.getScheme()) ? 80 : 443);
  }
}
