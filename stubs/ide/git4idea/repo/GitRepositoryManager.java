// Stand-in for the IDE's Git plugin (Git4Idea): the Git repositories of a project: the one at its base directory, if any.
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.util.List;

public final class GitRepositoryManager {
  private final Project project;

  private GitRepositoryManager(Project project) {
    this.project = project;
  }

  public static GitRepositoryManager getInstance(Project project) {
    return new GitRepositoryManager(project);
  }

  public List<GitRepository> getRepositories() {
    if (project.isDefault() || !Files.exists(project.getBasePath().resolve(".git"))) return List.of();
    return List.of(new GitRepository(new VirtualFile(project.getBasePath())));
  }
}
