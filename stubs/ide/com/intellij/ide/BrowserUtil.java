// Stand-in for the IntelliJ Platform (IDE host): the browser. It writes the URL to the event log and
// opens it as a user who approves would: a plain GET that follows redirects, so an authorize page
// sends its code back to the plugin's loopback.
package com.intellij.ide;

import com.intellij.notification.EventLog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public final class BrowserUtil {
  private BrowserUtil() {}

  public static void browse(String url) {
    EventLog.log("Browser opened " + url);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
          .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
      } catch (Exception e) {
        Logger.getInstance(BrowserUtil.class).warn("The browser couldn't open " + url, e);
      }
    });
  }
}
