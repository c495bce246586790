/*
 * Abstraction for running one HTTP request from a method, URL, body writer and headers, with
 * shared constants for status codes, verbs and the User-Agent header name.
 */
package org.brilalio.probe.collector;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Abstracts HTTP requests execution.
 *
 */
public interface HttpConnector {

    public static final int HTTP_OK = 200;

    public static final int BAD_REQUEST = 400;

    public static final String PUT = "PUT";

    public static final String GET = "GET";

    public static final String USER_AGENT = "User-Agent";

    HttpConnectorResponse request(String method, URL url, WriteData data, Map<String, String> headers) throws IOException;

}
