// Stand-in for the IntelliJ Platform (IDE host): a user name and password kept in the password safe.
package com.intellij.credentialStore;

public final class Credentials {
  private final String userName;
  private final String password;

  public Credentials(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName() {
    return userName;
  }

  public String getPasswordAsString() {
    return password;
  }
}
