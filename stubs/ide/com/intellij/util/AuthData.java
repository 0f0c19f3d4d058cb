// Stand-in for the IntelliJ Platform (IDE host): a login and password handed to Git.
package com.intellij.util;

public final class AuthData {
  private final String login;
  private final String password;

  public AuthData(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }
}
