// Stand-in for the IDE's Git plugin (Git4Idea): how a git command ended.
package git4idea.commands;

public final class GitCommandResult {
  private final int exitCode;
  private final String output;
  private final String errorOutput;

  GitCommandResult(int exitCode, String output, String errorOutput) {
    this.exitCode = exitCode;
    this.output = output;
    this.errorOutput = errorOutput;
  }

  public boolean success() {
    return exitCode == 0;
  }

  public String getOutputAsJoinedString() {
    return output.strip();
  }

  public String getErrorOutputAsJoinedString() {
    return errorOutput.strip();
  }
}
