// Stand-in for the IDE's Git plugin (Git4Idea): a remote of a repository.
package git4idea.repo;

public final class GitRemote {
  private final String name;

  GitRemote(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
