/*
 * Runs a tiny HTTP server on the loopback address for the browser sign-in's return trip. Build it,
 * hand `redirectUri()` to the sign-in, wait on `query`, then `close`. The `/callback` handler
 * answers with a small HTML page and completes the future with the raw query string.
 */
package com.nornetix.jetbrains;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/// A one-shot HTTP server for the browser sign-in's return trip.
///
/// It listens on the loopback address; the browser is redirected to `/callback` when it's done,
/// and the raw query it brings completes `query`.
final class Loopback implements AutoCloseable {
  /**
   * Only the first callback's value sticks, because later `complete` calls on a finished future
   * are ignored. Later requests still get a page.
   */
  final CompletableFuture<String> query = new CompletableFuture<>();

  private final HttpServer server;

  Loopback() throws IOException {
    // Port 0 lets the system pick a free port, and backlog 0 means the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/callback", ex -> {
      // The raw, undecoded query is passed on as is.
      String q = ex.getRequestURI().getRawQuery();
      // The presence of `code` only picks the page text; the future completes either way.
      boolean ok = q != null && Util.query(q).containsKey("code");
      String html = ok
        ? PAGE.formatted("You're signed in to Nornetix", "You can close this tab and go back to your IDE.")
        : PAGE.formatted("Sign-in didn't finish", "Go back to your IDE to see why, and try again.");
      byte[] b = html.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      // The length is the exact byte count of the UTF-8 page.
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream o = ex.getResponseBody()) { o.write(b); }
      // Completed after the response is written; a missing query becomes the empty string.
      query.complete(q == null ? "" : q);
    });
    server.start();
  }

  /// The redirect URI for the sign-in: this server's port on the loopback address.
  String redirectUri() {
    // The port is read back from the bound server, since it was chosen at bind time.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
  }

  @Override public void close() {
    // Stops at once, with no wait for in-flight exchanges.
    server.stop(0);
  }

  // The page the browser shows after the redirect. Inline, no fonts, no script.
  private static final String PAGE = """
    <!doctype html><meta charset="utf-8"><title>Signed in to Nornetix</title>
    <style>body{font:16px/1.5 system-ui,sans-serif;display:grid;place-items:center;min-height:90vh;margin:0;color:#1f2328}
    main{max-width:28rem;text-align:center}h1{font-size:1.4rem}@media(prefers-color-scheme:dark){body{background:#0d1117;color:#e6edf3}}</style>
    <main><h1>%s</h1><p>%s</p></main>""";
}
