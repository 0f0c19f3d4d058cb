// Stand-in for the IDE's Git plugin (Git4Idea): gives git the login and password for an http(s) URL; registered as
// gitHttpAuthDataProvider.
package git4idea.remote;

import com.intellij.openapi.project.Project;
import com.intellij.util.AuthData;

public interface GitHttpAuthDataProvider {
  default boolean isSilent() {
    return false;
  }

  AuthData getAuthData(Project project, String url);

  default AuthData getAuthData(Project project, String url, String login) {
    return getAuthData(project, url);
  }
}
