package com.obdator.engine.cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Tiny and simple HTTP connection class.
 * <br/><br/>
 * Only supports POST.
 */
public class CloudConnection {
  private final int connectTimeout;
  private final int readTimeout;

  public CloudConnection() {
    // Values are in milliseconds: 30 s to connect and 5 minutes to read.
    this(30000, 300000);
  }

  public CloudConnection(final int connectTimeout, final int readTimeout) {
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  public HttpResponse post(final String url, final Map<String, String> headers, final String writeBody)
      throws CloudForbiddenException, CloudNotFoundException, CloudNetworkException, CloudRequestException {
    HttpURLConnection conn;
    try {
      logDebug("POST: " + url);
      conn = (HttpURLConnection)new URL(url).openConnection();
      try {
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Closing the connection after each request means sockets are never reused.
        conn.setRequestProperty("Connection", "close");
        conn.setRequestMethod("POST");
        // A chunk length of 0 selects the default chunk size, so the body streams out without a
        // Content-Length.
        conn.setChunkedStreamingMode(0);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        if (headers != null && !headers.isEmpty()) {
          for (final Map.Entry<String, String> header : headers.entrySet()) {
            // Caller headers are set after the defaults and can replace them, including
            // Connection.
            conn.setRequestProperty(header.getKey(), header.getValue());
          }
        }
        conn.connect();
        if (writeBody != null) {
          logBody(writeBody);
          final OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
          out.write(writeBody);
          // Closing the writer flushes it. The body is encoded in the platform default charset.
          out.close();
        }
        return readResponse(conn);
      } finally {
        // This runs after readResponse has read the whole body or thrown.
        conn.disconnect();
      }
    } catch (MalformedURLException | IllegalArgumentException e) {
      throw new CloudRequestException(e.getMessage());
    } catch (IOException e) {
      throw new CloudNetworkException(e);
    }
  }

  private HttpResponse readResponse(final HttpURLConnection conn)
      throws CloudForbiddenException, CloudNotFoundException, CloudNetworkException {
    checkResponseCode(conn);
    try {
      return finish(new HttpResponse(readStream(conn.getInputStream(), conn.getContentLength()),
          conn.getHeaderFields()));
    } catch (IOException e) {
      throw new CloudNetworkException(e);
    }
  }

  private void checkResponseCode(final HttpURLConnection conn)
      throws CloudForbiddenException, CloudNotFoundException, CloudNetworkException {
    int code;
    logDebug("Reading...");
    try {
      code = conn.getResponseCode();
    } catch (Exception e) {
      throw new CloudNetworkException(e);
    }
    logDebug("Status=" + code);
    // Only codes above 300 fail. 403 and 404 get their own types and anything else is a network
    // error. Codes of 300 and below are read as success.
    if (code > 300) {
      if (code == 403) {
        final CloudForbiddenException ex = new CloudForbiddenException("CloudConnection failure: status code=" + code);
        throw ex;
      } else if (code == 404) {
        final CloudNotFoundException ex = new CloudNotFoundException("CloudConnection failure: status code=" + code);
        throw ex;
      } else {
        final CloudNetworkException ex = new CloudNetworkException("CloudConnection response invalid: unexpected status code=" + code);
        throw ex;
      }
    }
  }

  private byte[] readStream(final InputStream in, final int readSize) throws IOException {
    // getContentLength returns -1 when the length is unknown. It is only a capacity hint, so it is
    // clamped to 0.
    final int size = readSize < 0 ? 0 : readSize;
    final BufferedInputStream input = new BufferedInputStream(in);
    final byte[] buffer = new byte[1024];
    final ByteArrayOutputStream out = new ByteArrayOutputStream(size);
    try {
      // Reads until end of stream whatever length was announced.
      while (true) {
        int count = input.read(buffer);
        if (count == -1) {
          break;
        }
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    } finally {
      out.close();
    }
  }

  /**
   * Returns the response unchanged.
   */
  private HttpResponse finish(final HttpResponse response) {
    return response;
  }

  @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"}) private void logDebug(final String msg) {
  }

  @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"}) private void logBody(final String body) {
  }

  @SuppressWarnings("UnusedDeclaration")
  public static class CloudException extends Exception {
    private CloudException(final String message) {
      super(message);
    }

    private CloudException(final Throwable err) {
      super(err);
    }
  }

  public static class CloudNetworkException extends CloudException {
    private CloudNetworkException(final String message) {
      super(message);
    }

    private CloudNetworkException(final Throwable err) {
      super(err);
    }
  }

  public static class CloudNotFoundException extends CloudException {
    private CloudNotFoundException(final String message) {
      super(message);
    }
  }

  public static class CloudForbiddenException extends CloudException {
    private CloudForbiddenException(final String message) {
      super(message);
    }
  }

  public static class CloudRequestException extends CloudException {
    private CloudRequestException(final String message) {
      super(message);
    }
  }

  /**
   * HTTP response wrapper.
   * <br/><br/>
   * Call {@link #getBodyText() getBodyText()} to convert the response into a string.
   */
  public static class HttpResponse {
    final byte[] body;
    Map<String, List<String>> headers;

    private HttpResponse(final byte[] body, final Map<String, List<String>> headers) {
      this.body = body;
      this.headers = headers;
    }

    public String getBodyText() {
      String s = "";
      try {
        // UTF-8 is always supported, so the empty-string fallback is not reached.
        s = new String(body, "UTF-8");
      } catch (UnsupportedEncodingException ignored) {
      }
      return s;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Map<String, List<String>> getHeaders() {
      return headers;
    }
  }
}
