/*
 * Models a repository as the server's JSON describes it. `from` maps snake_case keys onto the
 * record's components, and `name` and `owner` split `fullName` at its first slash.
 */
package com.nornetix.jetbrains;

import java.util.Map;

/// A repository as the server's JSON describes it: the fields a clone dialog shows and acts on.
record Repo(String fullName, String description, boolean isPrivate, boolean archived,
            boolean fork, String cloneUrl, String htmlUrl, String defaultBranch) {

  static Repo from(Object json) {
    // Each component is read from the key with the matching snake_case name.
    Map<String, Object> o = Json.object(json);
    return new Repo(
      Json.string(o, "full_name"),
      Json.string(o, "description"),
      Json.bool(o, "private"),
      Json.bool(o, "archived"),
      Json.bool(o, "fork"),
      Json.string(o, "clone_url"),
      Json.string(o, "html_url"),
      Json.string(o, "default_branch"));
  }

  String name() {
    // Splits at the first slash. Example: `acme/tool` gives `tool`, `a/b/c` gives `b/c`, and a
    // name with no slash is returned whole.
    int slash = fullName.indexOf('/');
    return slash < 0 ? fullName : fullName.substring(slash + 1);
  }

  String owner() {
    // Gives the empty string when there is no slash; otherwise the text before the first slash, so
    // `acme/tool` gives `acme`.
    int slash = fullName.indexOf('/');
    return slash < 0 ? "" : fullName.substring(0, slash);
  }
}
