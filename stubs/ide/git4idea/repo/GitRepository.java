// Stand-in for the IDE's Git plugin (Git4Idea): a Git repository on disk, read through the git binary; update reads it again.
package git4idea.repo;

import com.intellij.openapi.vfs.VirtualFile;

import git4idea.commands.Git;

import java.util.ArrayList;
import java.util.List;

public final class GitRepository {
  private final VirtualFile root;
  private String revision;
  private String branch;
  private List<GitRemote> remotes;

  GitRepository(VirtualFile root) {
    this.root = root;
    update();
  }

  public VirtualFile getRoot() {
    return root;
  }

  /** The commit at HEAD, or null before the first commit. */
  public String getCurrentRevision() {
    return revision;
  }

  /** The current branch, or null on a detached HEAD. */
  public String getCurrentBranchName() {
    return branch;
  }

  public List<GitRemote> getRemotes() {
    return remotes;
  }

  public synchronized void update() {
    revision = Git.output(root.toNioPath(), "rev-parse", "--verify", "-q", "HEAD");
    branch = Git.output(root.toNioPath(), "symbolic-ref", "--short", "-q", "HEAD");
    List<GitRemote> list = new ArrayList<>();
    String names = Git.output(root.toNioPath(), "remote");
    if (names != null) names.lines().filter(n -> !n.isBlank()).forEach(n -> list.add(new GitRemote(n)));
    remotes = list;
  }
}
