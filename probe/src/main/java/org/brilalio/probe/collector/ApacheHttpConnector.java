/*
 * Sends the probe's HTTP requests through a pooled Apache HttpClient 5 client built once in the
 * constructor from a connector configuration. That configuration gives an optional proxy with
 * basic credentials, an optional TLS 1.3 trust setup from a keystore bundled on the classpath, and
 * fixed socket and pool settings. Each request call wraps a WriteData body in a non-chunked entity
 * written through writeTo and copies the caller's headers. It runs with one HttpClientContext
 * shared by all calls and reads the whole response body into memory before closing the response.
 * Response headers come back in a case-insensitive map.
 */
package org.brilalio.probe.collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.dependency.oah5.client5.http.auth.AuthScope;
import org.brilalio.dependency.oah5.client5.http.auth.UsernamePasswordCredentials;
import org.brilalio.dependency.oah5.client5.http.classic.methods.HttpUriRequestBase;
import org.brilalio.dependency.oah5.client5.http.config.ConnectionConfig;
import org.brilalio.dependency.oah5.client5.http.impl.auth.BasicCredentialsProvider;
import org.brilalio.dependency.oah5.client5.http.impl.classic.CloseableHttpClient;
import org.brilalio.dependency.oah5.client5.http.impl.classic.CloseableHttpResponse;
import org.brilalio.dependency.oah5.client5.http.impl.classic.HttpClients;
import org.brilalio.dependency.oah5.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.brilalio.dependency.oah5.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.brilalio.dependency.oah5.client5.http.protocol.HttpClientContext;
import org.brilalio.dependency.oah5.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.brilalio.dependency.oah5.core5.http.Header;
import org.brilalio.dependency.oah5.core5.http.HttpEntity;
import org.brilalio.dependency.oah5.core5.http.HttpHost;
import org.brilalio.dependency.oah5.core5.http.io.SocketConfig;
import org.brilalio.dependency.oah5.core5.http.io.entity.AbstractHttpEntity;
import org.brilalio.dependency.oah5.core5.http.ssl.TLS;
import org.brilalio.dependency.oah5.core5.pool.PoolConcurrencyPolicy;
import org.brilalio.dependency.oah5.core5.pool.PoolReusePolicy;
import org.brilalio.dependency.oah5.core5.ssl.SSLContextBuilder;
import org.brilalio.dependency.oah5.core5.util.TimeValue;
import org.brilalio.dependency.oah5.core5.util.Timeout;
import org.brilalio.probe.conf.ConnectorConfig;
import org.brilalio.probe.conf.ProxyConfig;

/**
 * Each instance keeps one client and one context for its lifetime, so requests through the same
 * instance share the connection pool and any proxy credentials.
 */
public class ApacheHttpConnector implements HttpConnector {

    /**
     * Password used to open the bundled keystore resource in getKeyStore.
     */
    private static final String KEYSTORE_PWD = "changeit";

    private final HttpClientContext context = HttpClientContext.create();
    private final CloseableHttpClient httpClient;

    public ApacheHttpConnector(ConnectorConfig config) {
        HttpHost proxy = null;
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        ProxyConfig proxyConfig = config.getProxyConfig();
        // Without a proxy, proxy stays null and the credentials provider stays empty, and the
        // client is built with no proxy.
        if (proxyConfig.useProxy()) {
            proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());

            if (proxyConfig.useCredentials()) {
                final UsernamePasswordCredentials userPwd = new UsernamePasswordCredentials(proxyConfig.getLogin(),
                        proxyConfig.getPassword().toCharArray());
                // The scope is the proxy's host and port, so these credentials answer only
                // challenges from that proxy.
                credentialsProvider.setCredentials(new AuthScope(proxy), userPwd);
                context.setCredentialsProvider(credentialsProvider);
            }
        }

        SSLContext sslContext = null;
        // When the keystore cannot be read, createSSLContext returns null and the builder keeps
        // its default socket factory.
        if (config.useInternalKeystore()) {
            sslContext = createSSLContext();
        }

        PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();
        if (sslContext != null) {
            // Only this path limits connections to TLS 1.3, with trust taken from the bundled
            // keystore alone.
            connectionManagerBuilder.setSSLSocketFactory(SSLConnectionSocketFactoryBuilder
                    .create()
                    .setSslContext(sslContext)
                    .setTlsVersions(TLS.V_1_3)
                    .build()
            );
        }

        // STRICT concurrency enforces the pool limits exactly, and LIFO reuse hands out the most
        // recently released connection first. The socket timeout is one minute, the connect
        // timeout comes from the config in milliseconds, and connection time-to-live takes the
        // config's read timeout value in milliseconds.
        final PoolingHttpClientConnectionManager connectionManager = connectionManagerBuilder
                .setDefaultSocketConfig(SocketConfig
                        .custom()
                        .setSoTimeout(Timeout.ofMinutes(1))
                        .build())
                .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
                .setConnPoolPolicy(PoolReusePolicy.LIFO)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setSocketTimeout(Timeout.ofMinutes(1))
                        .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeout()))
                        .setTimeToLive(TimeValue.ofMilliseconds(config.getReadTimeout())).build())
                .build();

        // evictExpiredConnections runs a background task that closes pooled connections past their
        // time-to-live, so the limit set above also applies to idle connections.
        httpClient = HttpClients.custom()
                .setDefaultCredentialsProvider(credentialsProvider)
                .setProxy(proxy)
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .build();
    }

    /**
     * Turns a URL that is not a valid URI, such as one with an unescaped space, into an unchecked
     * IllegalArgumentException, so request throws that instead of an IOException.
     */
    private URI toUri(URL url) {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public HttpConnectorResponse request(String method, URL url, WriteData body, Map<String, String> headers) throws IOException {
        final HttpUriRequestBase request = new HttpUriRequestBase(method, toUri(url));

        // A null body sends the request with no entity.
        if (null != body) {
            final AbstractHttpEntity entity = getAbstractHttpEntity(body);
            request.setEntity(entity);
        }

        if (null != headers) {
            // setHeader replaces any header of the same name, so each map key yields exactly one
            // request header.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }

        if (null != headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }

        // If execute throws an IOException, no response exists yet, so there is nothing to close.
        final CloseableHttpResponse response = httpClient.execute(request, context);
        try {
            final int status = response.getCode();
            byte[] responseBody = null;
            String responseEncoding = null;

            final HttpEntity entity = response.getEntity();
            if (null != entity) {
                // The whole body is buffered in memory. With no entity, responseBody and
                // responseEncoding both stay null in the result.
                responseBody = IOUtils.toByteArray(entity.getContent());
                String contentEncoding = entity.getContentEncoding();
                if (null != contentEncoding) {
                    responseEncoding = contentEncoding;
                }
            }
            final Map<String, String> respHeaders = headersToMap(response.getHeaders());

            return new HttpConnectorResponse(url, status, responseBody, responseEncoding, respHeaders);
        } finally {
            // closed on every path, so the pooled connection is released
            IOUtils.closeQuietly(response);
        }
    }

    /**
     * Writes the body straight from WriteData into the connection. With chunked false, the length
     * comes from getContentLength. getContent is unsupported, so writeTo is the only way to read
     * the content. isRepeatable returning true lets the client send it again by calling writeTo
     * once more.
     */
    private static AbstractHttpEntity getAbstractHttpEntity(WriteData body) {
        Boolean chunked = false;
        return new AbstractHttpEntity(body.getContentType(), null, chunked) {

            @Override
            public boolean isRepeatable() {
                return true;
            }

            @Override
            public long getContentLength() {
                return body.getContentLength();
            }

            @Override
            public InputStream getContent() throws IOException {
                throw new UnsupportedOperationException();
            }

            @Override
            public void writeTo(OutputStream out) throws IOException {
                body.writeTo(out);
            }

            @Override
            public boolean isStreaming() {
                return false;
            }

            // close does nothing, leaving the WriteData as the caller passed it.
            @Override
            public void close() throws IOException {
            }
        };
    }


    /**
     * Header names can repeat. When they do, the later value overwrites the earlier one in the
     * map. Names are looked up regardless of case, as HTTP defines them.
     */
    private Map<String, String> headersToMap(Header[] allHeaders) {
        // For example, Set-Cookie: a followed by set-cookie: b leaves one entry with value b, kept
        // under the first spelling seen, Set-Cookie.
        final Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header h : allHeaders) {
            result.put(h.getName(), h.getValue());
        }
        return result;
    }


    /**
     * Null means no custom TLS: a failed keystore read or a failed context build both end in null,
     * which the constructor treats as keeping the default socket factory.
     */
    private static SSLContext createSSLContext() {
        try {
            final KeyStore keyStore = getKeyStore();
            if (null == keyStore) {
                return null;
            }
            // With a null trust strategy, only certificate chains that lead to an entry in this
            // keystore are trusted.
            return SSLContextBuilder.create().loadTrustMaterial(keyStore, null).build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // nothing special to do, return null
        }
        return null;
    }

    public static KeyStore getKeyStore() {
        try {
            // The resource is looked up by absolute classpath path. If it is absent, the store is
            // returned without load ever being called. A load or format failure returns null
            // instead of throwing.
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

            final InputStream in = ApacheHttpConnector.class
                    .getResourceAsStream("/org/brilalio/probe/collector/nudge.jks");
            if (null != in) {
                try {
                    keystore.load(in, KEYSTORE_PWD.toCharArray());
                } finally {
                    // Closed in finally so the resource stream is released even when the password
                    // or the format is rejected.
                    in.close();
                }
            }
            return keystore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            // nothing special to do, return null
        }
        return null;
    }
}
