// Stand-in for the IntelliJ Platform (IDE host): HTTP requests over HttpURLConnection.
package com.intellij.util.io;

import java.io.IOException;
import java.net.URLConnection;

public final class HttpRequests {
  private HttpRequests() {}

  public static RequestBuilder request(String url) {
    return new RequestBuilder(url, "GET", null);
  }

  public static RequestBuilder post(String url, String contentType) {
    return new RequestBuilder(url, "POST", contentType);
  }

  /** An open connection: what is written goes out as the body, and the answer is read back. */
  public interface Request {
    URLConnection getConnection() throws IOException;

    void write(String data) throws IOException;

    String readString() throws IOException;
  }

  public interface RequestProcessor<T> {
    T process(Request request) throws IOException;
  }

  public interface ConnectionTuner {
    void tune(URLConnection connection) throws IOException;
  }
}
