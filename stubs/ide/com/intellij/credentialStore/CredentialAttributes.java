// Stand-in for the IntelliJ Platform (IDE host): the key of an entry in the password safe.
package com.intellij.credentialStore;

public final class CredentialAttributes {
  private final String serviceName;

  public CredentialAttributes(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }
}
