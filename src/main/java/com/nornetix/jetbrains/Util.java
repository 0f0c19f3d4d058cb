/*
 * Small helpers the rest of the plugin shares: URL and form encoding, query and Link header
 * parsing, the server address rule, the OAuth authorize URL with its PKCE challenge and the reading
 * of its callback, and the rules the clone dialog uses for folder names, filtering and references.
 */
package com.nornetix.jetbrains;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// What several parts of the plugin share.
final class Util {
  private static final SecureRandom RANDOM = new SecureRandom();
  /** One `<url>; params` entry of a Link header. */
  private static final Pattern LINK = Pattern.compile("<([^>]*)>([^<]*)");
  private static final Pattern REL = Pattern.compile("rel\\s*=\\s*\"?([^\";,]*)");
  private static final Pattern OWNER_NAME = Pattern.compile("([A-Za-z0-9._-]+)/([A-Za-z0-9._-]+?)(?:\\.git)?/?");

  private Util() {}

  /// `s` encoded for a query value or one path segment; a space becomes `%20`.
  static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /// An `application/x-www-form-urlencoded` body, in the map's order.
  static String form(Map<String, String> fields) {
    StringBuilder b = new StringBuilder();
    fields.forEach((k, v) -> b.append(b.length() == 0 ? "" : "&").append(enc(k)).append('=').append(enc(v)));
    return b.toString();
  }

  /// The decoded fields of a raw query string, in their order.
  static Map<String, String> query(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    for (String part : raw.split("&")) {
      if (part.isEmpty()) continue;
      int eq = part.indexOf('=');
      String k = eq < 0 ? part : part.substring(0, eq);
      String v = eq < 0 ? "" : part.substring(eq + 1);
      out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  /// The URL of the `rel="next"` entry among the Link headers, or null when none names one.
  static String nextLink(List<String> links) {
    if (links == null) return null;
    for (String header : links) {
      Matcher m = LINK.matcher(header);
      while (m.find()) {
        Matcher rel = REL.matcher(m.group(2));
        if (rel.find() && List.of(rel.group(1).trim().split("\\s+")).contains("next")) return m.group(1);
      }
    }
    return null;
  }

  /// The server address as the plugin keeps it: `https://` when no scheme is given, the scheme and
  /// host in lower case, no trailing slash. Throws with a message for the user when it isn't one.
  static String normalizeServer(String value) {
    String v = value == null ? "" : value.trim();
    if (v.isEmpty()) throw new IllegalArgumentException("Enter the server address, like https://nornetix.com.");
    if (!v.contains("://")) v = "https://" + v;
    URI u;
    try {
      u = new URI(v);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("That isn't a server address: " + value.trim());
    }
    String scheme = u.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http")) {
      throw new IllegalArgumentException("The server address must start with https:// or http://.");
    }
    if (u.getHost() == null || u.getRawQuery() != null || u.getRawFragment() != null || u.getRawUserInfo() != null) {
      throw new IllegalArgumentException("That isn't a server address: " + value.trim());
    }
    String path = u.getRawPath() == null ? "" : u.getRawPath().replaceAll("/+$", "");
    return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + (u.getPort() == -1 ? "" : ":" + u.getPort()) + path;
  }

  /// The host of a server address, with its port when it names one.
  static String host(String server) {
    URI u = URI.create(server);
    return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
  }

  /// The plugin's public OAuth client id; it needs no secret, since PKCE protects the exchange.
  static String clientId(String server) {
    return Plugin.ID;
  }

  /// `bytes` random bytes, base64url without padding.
  static String random(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  /// The S256 PKCE challenge of `verifier`.
  static String challenge(String verifier) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static String authorizeUrl(String server, String redirect, String challenge, String state) {
    Map<String, String> q = new LinkedHashMap<>();
    q.put("response_type", "code");
    q.put("client_id", clientId(server));
    q.put("redirect_uri", redirect);
    q.put("code_challenge", challenge);
    q.put("code_challenge_method", "S256");
    q.put("state", state);
    return server + "/oauth/authorize?" + form(q);
  }

  /// The code the browser brought back. Throws when the server answered with an error, when the
  /// state isn't the one sent, or when there is no code.
  static String readCallback(String query, String state, String server) {
    Map<String, String> q = query(query);
    if (q.containsKey("error")) {
      String d = q.get("error_description");
      throw new IllegalStateException(host(server) + " refused the sign-in: " + (d != null ? d : q.get("error")));
    }
    if (!state.equals(q.get("state"))) {
      throw new IllegalStateException("The sign-in answer didn't match this request. Try again.");
    }
    String code = q.get("code");
    if (code == null || code.isEmpty()) {
      throw new IllegalStateException(host(server) + " sent no sign-in code. Try again.");
    }
    return code;
  }

  /// A folder name for a repository name: anything but letters, digits, '.', '-' and '_' becomes '-'.
  static String folderName(String name) {
    return name.trim().replaceAll("[^A-Za-z0-9._-]+", "-");
  }

  /// Whether every word of `query` stands in the repository's full name or description, ignoring
  /// case.
  static boolean matches(Repo r, String query) {
    String text = (r.fullName() + " " + (r.description() == null ? "" : r.description())).toLowerCase(Locale.ROOT);
    for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
      if (!text.contains(word)) return false;
    }
    return true;
  }

  /// `{owner, name}` for `owner/name` or for a link to a repository on `server`, else null.
  static String[] repoRef(String server, String text) {
    String t = text.trim();
    if (t.contains("://")) {
      if (!GitAuth.sameServer(t, server)) return null;
      String path = URI.create(t).getPath();
      String base = URI.create(server).getPath();
      if (path == null || base == null || !path.startsWith(base)) return null;
      t = path.substring(base.length()).replaceFirst("^/", "");
      // Only the owner and name count; a link into a repository's pages names it too.
      String[] parts = t.split("/");
      if (parts.length < 2) return null;
      t = parts[0] + "/" + parts[1];
    }
    Matcher m = OWNER_NAME.matcher(t);
    return m.matches() ? new String[] {m.group(1), m.group(2)} : null;
  }
}
