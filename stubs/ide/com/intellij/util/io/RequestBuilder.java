// Stand-in for the IntelliJ Platform (IDE host): builds and sends one HTTP request over HttpURLConnection.
package com.intellij.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class RequestBuilder {
  private final String url;
  private final String method;
  private final String contentType;
  private String accept;
  private String userAgent;
  private int connectTimeout = 10_000;
  private int readTimeout = 60_000;
  private boolean throwStatusCodeException = true;
  private boolean readResponseOnError;
  private HttpRequests.ConnectionTuner tuner;

  RequestBuilder(String url, String method, String contentType) {
    this.url = url;
    this.method = method;
    this.contentType = contentType;
  }

  public RequestBuilder accept(String mimeType) {
    accept = mimeType;
    return this;
  }

  public RequestBuilder userAgent(String userAgent) {
    this.userAgent = userAgent;
    return this;
  }

  public RequestBuilder connectTimeout(int millis) {
    connectTimeout = millis;
    return this;
  }

  public RequestBuilder readTimeout(int millis) {
    readTimeout = millis;
    return this;
  }

  public RequestBuilder throwStatusCodeException(boolean value) {
    throwStatusCodeException = value;
    return this;
  }

  public RequestBuilder isReadResponseOnError(boolean value) {
    readResponseOnError = value;
    return this;
  }

  public RequestBuilder tuner(HttpRequests.ConnectionTuner tuner) {
    this.tuner = tuner;
    return this;
  }

  public <T> T connect(HttpRequests.RequestProcessor<T> processor) throws IOException {
    HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
    try {
      c.setRequestMethod(method);
      c.setConnectTimeout(connectTimeout);
      c.setReadTimeout(readTimeout);
      c.setInstanceFollowRedirects(true);
      if (accept != null) c.setRequestProperty("Accept", accept);
      if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
      if (contentType != null) {
        c.setRequestProperty("Content-Type", contentType);
        c.setDoOutput(true);
      }
      if (tuner != null) tuner.tune(c);
      return processor.process(new HttpRequests.Request() {
        @Override public URLConnection getConnection() {
          return c;
        }

        @Override public void write(String data) throws IOException {
          try (OutputStream out = c.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
          }
        }

        @Override public String readString() throws IOException {
          int status = c.getResponseCode();
          // Status codes of 400 or more are checked only here, when the answer is read, and fail
          // as a plain IOException; the platform checks them on connect.
          if (status >= 400 && throwStatusCodeException) throw new IOException(url + " answered " + status);
          InputStream in = status >= 400 ? (readResponseOnError ? c.getErrorStream() : null) : c.getInputStream();
          if (in == null) return "";
          try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
          }
        }
      });
    } finally {
      c.disconnect();
    }
  }
}
