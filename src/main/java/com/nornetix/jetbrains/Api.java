/*
 * Talks to the server's REST API through the platform's HttpRequests. The static send() performs
 * one request and returns status, body and Link headers without throwing on an error status;
 * Accounts uses it for token endpoints. An instance binds a server and bearer token, and call()
 * adds the API prefix to paths and turns any non-2xx answer into a Failure whose text comes from
 * message(). The remaining methods parse JSON answers into user data, repositories and
 * organization logins, following Link headers to page through the user's repositories.
 */
package com.nornetix.jetbrains;

import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Nornetix REST call, over {@link HttpRequests} so it shares IntelliJ's proxy
 * settings and trust configuration.
 *
 * <p>Every call attaches the bearer token. Always call off the EDT.</p>
 */
final class Api {

    /** The server rejected the request. {@link #status} is the HTTP status. */
    static final class Failure extends IOException {
        /**
         * The HTTP status of the rejected answer, e.g. 401 or 404.
         */
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * links holds the Link header values, or null when the answer had none.
     */
    record Response(int status, String body, List<String> links) {}

    private final String server;
    private final String token;

    Api(String server, String token) {
        this.server = server;
        this.token = token;
    }

    /**
     * Sends one request and reads the answer whatever its status, along with any
     * {@code Link} headers.
     */
    static Response send(String method, String url, String token, String contentType, String body) throws IOException {
        // Only "POST" carries a content type and body; any other method name is built with
        // HttpRequests.request.
        RequestBuilder builder = method.equals("POST")
                ? HttpRequests.post(url, contentType)
                : HttpRequests.request(url);
        // Status exceptions are off and error bodies are read, so a 4xx or 5xx answer comes back
        // as a Response whose JSON callers can inspect.
        return builder
                .accept("application/json")
                .userAgent("Nornetix-JetBrains/" + Plugin.version())
                .connectTimeout(15_000)
                .readTimeout(60_000)
                .throwStatusCodeException(false)
                .isReadResponseOnError(true)
                .tuner(c -> {
                    // A null token sends no Authorization header, as the OAuth endpoints require.
                    if (token != null) {
                        c.setRequestProperty("Authorization", "Bearer " + token);
                    }
                })
                .connect(r -> {
                    if (body != null) {
                        r.write(body);
                    }
                    HttpURLConnection c = (HttpURLConnection) r.getConnection();
                    // The status is read before the body so both are kept even for error answers.
                    int status = c.getResponseCode();
                    String text = r.readString();
                    return new Response(status, text, c.getHeaderFields().get("Link"));
                });
    }

    private Response call(String method, String pathOrUrl, String body) throws IOException {
        // An absolute URL, as from a Link header, is used as given; "/user" becomes server +
        // "/api/v3/user".
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : server + "/api/v3" + pathOrUrl;
        Response r = send(method, url, token, "application/json", body);
        if (r.status() / 100 != 2) {
            throw new Failure(r.status(), message(r));
        }
        return r;
    }

    static String message(Response r) {
        try {
            String m = Json.string(Json.object(Json.parse(r.body())), "message");
            // {"message":"Not Found"} with 404 gives "Not Found (404)"; an empty message or a body
            // that is not JSON gives the plain status text.
            return m == null || m.isEmpty() ? "Nornetix answered " + r.status() : m + " (" + r.status() + ")";
        } catch (RuntimeException notJson) {
            return "Nornetix answered " + r.status();
        }
    }

    // --- who am I ---------------------------------------------------------

    Map<String, Object> user() throws IOException {
        return Json.object(Json.parse(call("GET", "/user", null).body()));
    }

    // --- repositories -----------------------------------------------------

    List<Repo> myRepos(int max) throws IOException {
        List<Repo> out = new ArrayList<>();
        String next = "/user/repos?per_page=100&sort=pushed";
        // max is checked only between pages, so the result can exceed it: max 150 fetches 100,
        // then up to 100 more.
        while (next != null && out.size() < max) {
            Response r = call("GET", next, null);
            for (Object o : Json.array(Json.parse(r.body()))) {
                out.add(Repo.from(o));
            }
            // Null when the Link headers name no next page, ending the loop.
            next = Util.nextLink(r.links());
        }
        return out;
    }

    List<Repo> search(String query) throws IOException {
        Response r = call("GET", "/search/repositories?per_page=30&q=" + Util.enc(query), null);
        List<Repo> out = new ArrayList<>();
        // Reads the items array of the answer object; only the first 30 matches, with no paging.
        for (Object o : Json.array(Json.object(Json.parse(r.body())).get("items"))) {
            out.add(Repo.from(o));
        }
        return out;
    }

    Repo repo(String owner, String name) throws IOException {
        // Owner and name are encoded separately so each stays one path segment.
        return Repo.from(Json.parse(call("GET", "/repos/" + Util.enc(owner) + "/" + Util.enc(name), null).body()));
    }

    // --- organizations the user belongs to --------------------------------

    List<String> orgs() throws IOException {
        List<String> out = new ArrayList<>();
        for (Object o : Json.array(Json.parse(call("GET", "/user/orgs", null).body()))) {
            String login = Json.string(Json.object(o), "login");
            // Entries without a login are skipped.
            if (login != null) out.add(login);
        }
        return out;
    }

    Repo createRepo(String owner, String name, boolean isPrivate) throws IOException {
        String body = "{\"name\":" + Json.quote(name) + ",\"private\":" + isPrivate + "}";
        // The body is built by hand with the name quoted; a null owner creates the repository for
        // the user, otherwise under that organization.
        return Repo.from(Json.parse(call("POST",
                owner == null ? "/user/repos" : "/orgs/" + Util.enc(owner) + "/repos", body).body()));
    }
}
