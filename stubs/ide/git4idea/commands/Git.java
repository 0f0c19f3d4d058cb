// Stand-in for the IDE's Git plugin (Git4Idea): runs the real git binary. When the handler's URL is http(s), the registered
// gitHttpAuthDataProvider extensions are asked for that URL, as the IDE does, and their answer
// reaches git through GIT_ASKPASS; with no answer, git fails for want of credentials.
package git4idea.commands;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.AuthData;

import git4idea.remote.GitHttpAuthDataProvider;
import git4idea.repo.GitRepository;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Git {
  private static final Git INSTANCE = new Git();

  public static Git getInstance() {
    return INSTANCE;
  }

  public GitCommandResult addRemote(GitRepository repository, String name, String url) {
    GitLineHandler h = new GitLineHandler(null, repository.getRoot(), GitCommand.REMOTE);
    h.addParameters("add", name, url);
    return runCommand(h);
  }

  public GitCommandResult runCommand(GitLineHandler handler) {
    List<String> command = new ArrayList<>(List.of("git", "-c", "credential.helper=", handler.command.name));
    command.addAll(handler.parameters);
    ProcessBuilder pb = new ProcessBuilder(command).directory(handler.root.toNioPath().toFile());
    Map<String, String> env = pb.environment();
    env.put("GIT_TERMINAL_PROMPT", "0");
    env.remove("GIT_ASKPASS");
    env.remove("SSH_ASKPASS");
    AuthData auth = handler.url == null ? null : authData(handler);
    try {
      if (auth != null) {
        env.put("GIT_ASKPASS", askpass().toString());
        env.put("NORNETIX_HOST_GIT_USER", auth.getLogin());
        env.put("NORNETIX_HOST_GIT_PASSWORD", auth.getPassword());
      }
      return run(pb);
    } catch (IOException e) {
      return new GitCommandResult(-1, "", String.valueOf(e.getMessage()));
    }
  }

  /** Runs git with these arguments in that directory; what it printed when it succeeded, else null. */
  public static String output(Path directory, String... args) {
    List<String> command = new ArrayList<>(List.of("git"));
    command.addAll(List.of(args));
    try {
      GitCommandResult r = run(new ProcessBuilder(command).directory(directory.toFile()));
      return r.success() ? r.getOutputAsJoinedString() : null;
    } catch (IOException e) {
      return null;
    }
  }

  private static GitCommandResult run(ProcessBuilder pb) throws IOException {
    File err = File.createTempFile("git", ".err");
    try {
      Process p = pb.redirectError(err).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int code = p.waitFor();
      return new GitCommandResult(code, out, Files.readString(err.toPath()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } finally {
      err.delete();
    }
  }

  private static AuthData authData(GitLineHandler handler) {
    URI uri = URI.create(handler.url);
    if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) return null;
    String login = uri.getUserInfo() == null ? null : uri.getUserInfo().split(":")[0];
    for (Object e : ApplicationManager.getApplication().getExtensions("gitHttpAuthDataProvider")) {
      GitHttpAuthDataProvider p = (GitHttpAuthDataProvider) e;
      AuthData a = login == null ? p.getAuthData(handler.project, handler.url) : p.getAuthData(handler.project, handler.url, login);
      if (a != null) return a;
    }
    return null;
  }

  /** A script that answers git's username prompt with the login and its password prompt with the password. */
  private static synchronized Path askpass() throws IOException {
    Path script = Path.of(System.getProperty("java.io.tmpdir"), "nornetix-host-askpass.sh");
    if (!Files.exists(script)) {
      Path tmp = Files.createTempFile("askpass", ".sh");
      Files.writeString(tmp, "#!/bin/sh\ncase \"$1\" in\n  Username*) printf '%s\\n' \"$NORNETIX_HOST_GIT_USER\" ;;\n"
        + "  *) printf '%s\\n' \"$NORNETIX_HOST_GIT_PASSWORD\" ;;\nesac\n");
      Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rwx------"));
      Files.move(tmp, script, StandardCopyOption.REPLACE_EXISTING);
    }
    return script;
  }
}
