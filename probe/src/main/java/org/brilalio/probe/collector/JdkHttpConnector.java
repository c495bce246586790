/*
 * Performs one HTTP request over a JDK URL connection and turns it into an HttpConnectorResponse.
 * The connection is opened directly or through the configured proxy. Method, caller headers,
 * timeouts and content type are set before connect, and the body is written after it. The whole
 * response body is read into memory before its stream is closed. Redirects are not followed, so a
 * 3xx status reaches the caller unchanged.
 */
package org.brilalio.probe.collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Map;

import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.probe.conf.ConnectorConfig;
import org.brilalio.probe.conf.ProxyConfig;

public class JdkHttpConnector implements HttpConnector {
  private final ConnectorConfig config;

  public JdkHttpConnector(ConnectorConfig config) {
    this.config = config;
  }

  public HttpConnectorResponse request(String method, URL url, WriteData body, Map<String, String> headers) throws IOException {
    HttpURLConnection connection;
    ProxyConfig proxyConfig = config.getProxyConfig();
    if (proxyConfig.useProxy()) {
      SocketAddress addr = new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort());
      Proxy proxy = new Proxy(proxyConfig.getType(), addr);

      connection = (HttpURLConnection) url.openConnection(proxy);
    } else {
      connection = (HttpURLConnection) url.openConnection();
    }

    connection.setRequestMethod(method);
    // Output must be enabled before a body can be written through getOutputStream, and only POST
    // and PUT enable it here.
    if (method.equals("POST") || method.equals(PUT)) connection.setDoOutput(true);

    if (null != headers) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        connection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }

    connection.setConnectTimeout(config.getConnectTimeout());
    connection.setReadTimeout(config.getReadTimeout());
    connection.setInstanceFollowRedirects(false);

    if (null != body) {
      String contentType = body.getContentType();
      if (null != contentType)
        connection.setRequestProperty("Content-Type", contentType);
    }

    connection.connect();

    if (null != body) {
      OutputStream output = connection.getOutputStream();
      try {
        body.writeTo(output);
      } finally {
        IOUtils.closeQuietly(output);
      }
    }

    // getResponseCode is called again if the first call throws; if the second call also throws,
    // the IOException leaves the method.
    int code;
    try {
      code = connection.getResponseCode();
    } catch (IOException e) {
      code = connection.getResponseCode();
    }

    InputStream responseStream = null;
    String responseEncoding = null;
    byte[] responseBody = null;
    try {
      // Only a 200 status is read from the input stream; any other status reads the error stream,
      // which carries the server's error body.
      if (HTTP_OK == code)
        responseStream = connection.getInputStream();
      else
        responseStream = connection.getErrorStream();

      responseBody = IOUtils.toByteArray(responseStream);
      responseEncoding = connection.getContentEncoding();
    } catch (IOException e) {
      throw e;
    } finally {
      IOUtils.closeQuietly(responseStream);
    }

    // The response is built without a header map, so callers see an empty headers map.
    return new HttpConnectorResponse(url, code, responseBody, responseEncoding);
  }

}
