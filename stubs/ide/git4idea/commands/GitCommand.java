// Stand-in for the IDE's Git plugin (Git4Idea): the git commands a handler can run.
package git4idea.commands;

public final class GitCommand {
  public static final GitCommand CLONE = new GitCommand("clone");
  public static final GitCommand PUSH = new GitCommand("push");
  public static final GitCommand REMOTE = new GitCommand("remote");
  final String name;

  private GitCommand(String name) {
    this.name = name;
  }
}
