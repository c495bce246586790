/*
 * Holds the outcome of one HTTP request: either a status with an optional body, or the exception
 * that stopped the request, in which case the status is -1 and the body is null.
 */
package org.brilalio.probe.collector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class HttpConnectorResponse {
  private final int status;
  private final InputStream body;
  private final String bodyEncoding;
  private final Exception exception;
  private final URL url;
  private final Map<String, String> headers;

  /**
   * The body bytes are wrapped in one in-memory stream, so the stream returned by getBody can be
   * read through only once; a null array gives a null body.
   */
  HttpConnectorResponse(URL url, int status, byte[] body, String encoding, Map<String,String> headers) {
    this.url = url;
    this.status = status;
    this.body = null != body ? new ByteArrayInputStream(body) : null;
    bodyEncoding = null;
    exception = null;
    this.headers = headers;
  }

  HttpConnectorResponse(URL url, int status, byte[] body, String encoding) {
    this.url = url;
    this.status = status;
    this.body = null != body ? new ByteArrayInputStream(body) : null;
    bodyEncoding = null;
    exception = null;
    headers = Collections.emptyMap();
  }

  HttpConnectorResponse(URL url, Exception exception) {
    this.url = url;
    status = -1;
    body = null;
    bodyEncoding = null;
    this.exception = exception;
    headers = Collections.emptyMap();
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // A failed request prints as its URL followed by the exception message; otherwise it prints as
    // the URL and the numeric status.
    if (null != exception) return String.format("%s %s", url, exception.getMessage());
    return String.format("%s %d", url, status);
  }

  public InputStream getBody() {
    return body;
  }

  public String getBodyEncoding() {
    return bodyEncoding;
  }

  public Exception getThrownException() {
    return exception;
  }

  public URL getUrl() {
    return url;
  }

  public Map<String,String> getHeaders() {
    return headers;
  }

}
