// Stand-in for the IDE's Git plugin (Git4Idea): one git command to run in a directory, with the URL it may need credentials for.
package git4idea.commands;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public final class GitLineHandler {
  final Project project;
  final VirtualFile root;
  final GitCommand command;
  final List<String> parameters = new ArrayList<>();
  String url;

  public GitLineHandler(Project project, VirtualFile root, GitCommand command) {
    this.project = project;
    this.root = root;
    this.command = command;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void addParameters(String... parameters) {
    this.parameters.addAll(List.of(parameters));
  }
}
