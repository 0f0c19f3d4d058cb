/*
 * The rules the jobs rest on: server addresses, the browser's sign-in answer, repository
 * references and search, paging, the server's error text and the JSON it sends.
 */
package com.nornetix.jetbrains;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {
    private static final String SERVER = "http://127.0.0.1:8090";

    @Test
    void serverAddressesAreNormalisedOrRefusedWithAReason() {
        assertEquals("https://nornetix.com", Util.normalizeServer(" Nornetix.COM/ "));
        assertEquals("http://host:8080/base", Util.normalizeServer("http://Host:8080/base//"));
        assertEquals("Enter the server address, like https://nornetix.com.",
                assertThrows(IllegalArgumentException.class, () -> Util.normalizeServer("  ")).getMessage());
        for (String bad : List.of("https://h?x=1", "https://u@h", "https://h#top", "https://a b")) {
            assertEquals("That isn't a server address: " + bad,
                    assertThrows(IllegalArgumentException.class, () -> Util.normalizeServer(bad)).getMessage());
        }
    }

    @Test
    void theSignInAnswerMustMatchCarryACodeAndPassOnARefusal() {
        assertEquals("c1", Util.readCallback("code=c1&state=s", "s", SERVER));
        assertEquals("127.0.0.1:8090 refused the sign-in: No thanks", callbackError(
                "error=access_denied&error_description=No+thanks&state=s"));
        assertEquals("127.0.0.1:8090 refused the sign-in: access_denied", callbackError("error=access_denied"));
        assertEquals("The sign-in answer didn't match this request. Try again.", callbackError("code=c1&state=x"));
        assertEquals("The sign-in answer didn't match this request. Try again.", callbackError("code=c1"));
        assertEquals("127.0.0.1:8090 sent no sign-in code. Try again.", callbackError("code=&state=s"));
    }

    private static String callbackError(String query) {
        return assertThrows(IllegalStateException.class, () -> Util.readCallback(query, "s", SERVER)).getMessage();
    }

    @Test
    void aRepositoryIsNamedByOwnerAndNameOrByALinkToThisServer() {
        assertArrayEquals(new String[] {"ada", "notes"}, Util.repoRef(SERVER, " ada/notes.git "));
        assertArrayEquals(new String[] {"ada", "notes"}, Util.repoRef(SERVER + "/base", SERVER + "/base/ada/notes/"));
        assertNull(Util.repoRef(SERVER + "/base", SERVER + "/ada/notes"));
        assertNull(Util.repoRef(SERVER, "https://127.0.0.1:8090/ada/notes"));
        assertNull(Util.repoRef(SERVER, "http://127.0.0.1:8091/ada/notes"));
        assertNull(Util.repoRef(SERVER, SERVER + "/ada"));
        assertNull(Util.repoRef(SERVER, "a/b/c"));
        assertNull(Util.repoRef(SERVER, "my notes"));
        assertEquals("my-app-", Util.folderName(" my app! "));
    }

    @Test
    void searchWantsEveryWordInTheNameOrDescription() {
        Repo r = new Repo("ada/engine", "Analytical Engine notes", false, false, false, null, null, "main");
        assertTrue(Util.matches(r, "  NOTES ada "));
        assertFalse(Util.matches(r, "engine cards"));
        assertTrue(Util.matches(new Repo("ada/engine", null, false, false, false, null, null, "main"), "eng"));
        assertEquals("engine", r.name());
        assertEquals("ada", r.owner());
        Repo bare = new Repo("engine", null, false, false, false, null, null, null);
        assertEquals("engine", bare.name());
        assertEquals("", bare.owner());
    }

    @Test
    void onlyTheNextLinkIsFollowed() {
        assertNull(Util.nextLink(null));
        assertNull(Util.nextLink(List.of("<" + SERVER + "/a?page=1>; rel=\"prev\"")));
        assertEquals(SERVER + "/a?page=3", Util.nextLink(List.of("<" + SERVER + "/a?page=1>; rel=\"first\"",
                "<" + SERVER + "/a?page=1>; rel=\"prev\", <" + SERVER + "/a?page=3>; rel=\"last next\"")));
    }

    @Test
    void theServersErrorTextComesWithTheStatus() {
        assertEquals("Not Found (404)", Api.message(new Api.Response(404, "{\"message\":\"Not Found\"}", List.of())));
        for (String body : List.of("{\"message\":\"\"}", "{}", "oops", "[]", "")) {
            assertEquals("Nornetix answered 502", Api.message(new Api.Response(502, body, List.of())));
        }
    }

    @Test
    void jsonIsReadInOrderWithItsTypesAndBadInputIsRefused() {
        Map<String, Object> o = Json.object(Json.parse(
                " {\"b\":[1,2.5,-3e2],\"a\":{\"t\":true,\"f\":false,\"n\":null},\"s\":\"\\u0041\\\"\\\\\\n\"} "));
        assertEquals(List.of("b", "a", "s"), List.copyOf(o.keySet()));
        assertEquals(List.of(1L, 2.5, -300.0), Json.array(o.get("b")));
        Map<String, Object> a = Json.object(o.get("a"));
        assertTrue(Json.bool(a, "t"));
        assertFalse(Json.bool(a, "f") || Json.bool(o, "s"));
        assertNull(Json.string(a, "n"));
        assertEquals(7L, Json.number(a, "t", 7L));
        assertEquals("A\"\\\n", Json.string(o, "s"));
        String odd = "q\"b\\n\n\t\u0001é";
        assertEquals(odd, Json.parse(Json.quote(odd)));
        for (String bad : List.of("", "{", "[1,]", "{\"a\" 1}", "{a:1}", "tru", "1 2", "\"\\u12\"", "\"open", "-")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.object(List.of()));
        assertThrows(IllegalArgumentException.class, () -> Json.array(o));
    }
}
