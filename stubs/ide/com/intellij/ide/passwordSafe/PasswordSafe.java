// Stand-in for the IntelliJ Platform (IDE host): the system keychain, kept as a properties file
// in the config dir (see Application), keyed by the attributes' service name. Setting null removes
// the entry.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.application.Application;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class PasswordSafe {
  private static final PasswordSafe INSTANCE = new PasswordSafe();

  public static PasswordSafe getInstance() {
    return INSTANCE;
  }

  /**
   * Credentials go as plain entries into a properties file under the config dir, whereas the IDE's
   * password safe keeps them in the system keychain or a KeePass database.
   */
  private static Path file() {
    return Application.configDir().resolve("credentials.properties");
  }

  private static Properties read() {
    Properties p = new Properties();
    if (Files.exists(file())) {
      try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
        p.load(r);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return p;
  }

  public synchronized Credentials get(CredentialAttributes attributes) {
    Properties p = read();
    String name = attributes.getServiceName();
    return p.containsKey(name + ".password") ? new Credentials(p.getProperty(name + ".user"), p.getProperty(name + ".password")) : null;
  }

  public synchronized void set(CredentialAttributes attributes, Credentials credentials) {
    Properties p = read();
    String name = attributes.getServiceName();
    p.remove(name + ".user");
    p.remove(name + ".password");
    if (credentials != null) {
      if (credentials.getUserName() != null) p.setProperty(name + ".user", credentials.getUserName());
      p.setProperty(name + ".password", credentials.getPasswordAsString());
    }
    try {
      Files.createDirectories(file().getParent());
      try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
        p.store(w, null);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
