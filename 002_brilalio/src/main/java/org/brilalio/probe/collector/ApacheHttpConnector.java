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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.dependency.oah.Header;
import org.brilalio.dependency.oah.HttpEntity;
import org.brilalio.dependency.oah.HttpHost;
import org.brilalio.dependency.oah.auth.AuthScope;
import org.brilalio.dependency.oah.auth.UsernamePasswordCredentials;
import org.brilalio.dependency.oah.client.CredentialsProvider;
import org.brilalio.dependency.oah.client.config.RequestConfig;
import org.brilalio.dependency.oah.client.methods.CloseableHttpResponse;
import org.brilalio.dependency.oah.client.methods.HttpUriRequest;
import org.brilalio.dependency.oah.client.methods.RequestBuilder;
import org.brilalio.dependency.oah.client.protocol.HttpClientContext;
import org.brilalio.dependency.oah.conn.ssl.DefaultHostnameVerifier;
import org.brilalio.dependency.oah.conn.ssl.SSLConnectionSocketFactory;
import org.brilalio.dependency.oah.entity.AbstractHttpEntity;
import org.brilalio.dependency.oah.impl.client.BasicCredentialsProvider;
import org.brilalio.dependency.oah.impl.client.CloseableHttpClient;
import org.brilalio.dependency.oah.impl.client.HttpClientBuilder;
import org.brilalio.dependency.oah.ssl.SSLContextBuilder;
import org.brilalio.probe.conf.ConnectorConfig;
import org.brilalio.probe.conf.ProxyConfig;

/**
 * HTTP transport on the bundled Apache HttpClient, optionally through a proxy and with a bundled
 * trust store.
 */
public class ApacheHttpConnector implements HttpConnector {

	// default password for the default jks keystore
	private static final String KEYSTORE_PWD = "changeit";

	/**
	 * One context is shared by every request, so proxy credentials and any state kept in it apply
	 * across calls.
	 */
	private final HttpClientContext context = new HttpClientContext();

	private final CloseableHttpClient httpClient;

	public ApacheHttpConnector(ConnectorConfig config) {
		HttpHost proxy = null;
		ProxyConfig proxyConfig = config.getProxyConfig();
		if (proxyConfig.useProxy()) {
			proxy = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
			if (proxyConfig.useCredentials()) {
				final CredentialsProvider credentials = new BasicCredentialsProvider();
				final UsernamePasswordCredentials userPwd = new UsernamePasswordCredentials(proxyConfig.getLogin(),
						proxyConfig.getPassword());
				// Credentials are scoped to the proxy host and port only.
				credentials.setCredentials(new AuthScope(proxy), userPwd);
				context.setCredentialsProvider(credentials);
			}
		}

		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setConnectionTimeToLive(20, TimeUnit.MINUTES)
				.setDefaultRequestConfig(
						RequestConfig.custom().setConnectTimeout(config.getConnectTimeout())
								.setConnectionRequestTimeout(config.getReadTimeout()).build());
		if (proxy != null) {
			builder.setProxy(proxy);
		}

		if (config.useInternalKeystore()) {
			final SSLContext sslContext = createSSLContext();
			// trust the certificates of the bundled keystore
			if (null != sslContext) {
				builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext));
				builder.setSSLHostnameVerifier(new DefaultHostnameVerifier());

			}
		}

		httpClient = builder.build();
	}

	private URI toUri(final URL url) {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public HttpConnectorResponse request(String method, URL url, final WriteData body, Map<String, String> headers) throws IOException {
		final RequestBuilder request = RequestBuilder.create(method).setUri(toUri(url));
		if (null != body) {
			// entity writing the body directly to the output stream
			final AbstractHttpEntity entity = new AbstractHttpEntity() {
				public boolean isRepeatable() {
					return true;
				}

				public long getContentLength() {
					return body.getContentLength();
				}

				public InputStream getContent() throws IOException, UnsupportedOperationException {
					// Only writeTo supplies the body; getContent is not supported.
					throw new UnsupportedOperationException();
				}

				public void writeTo(final OutputStream outstream) throws IOException {
					body.writeTo(outstream);
				}

				public boolean isStreaming() {
					return false;
				}
			};
			String contentType = body.getContentType();
			if (null != contentType) {
				entity.setContentType(contentType);
			}
			// Sent with a fixed Content-Length from body, which must match the bytes actually
			// written.
			entity.setChunked(false);
			request.setEntity(entity);
		}
		if (null != headers) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		final HttpUriRequest httpRequest = request.build();
		final CloseableHttpResponse response = httpClient.execute(httpRequest, context);
		final int status = response.getStatusLine().getStatusCode();
		byte[] responseBody = null;
		String responseEncoding = null;
		final HttpEntity entity = response.getEntity();
		if (null != entity) {
			responseBody = IOUtils.toByteArray(entity.getContent());
			final Header contentEncoding = entity.getContentEncoding();
			if (null != contentEncoding) {
				responseEncoding = contentEncoding.getValue();
			}
			// The response is closed only when it has an entity; a response without one is never
			// closed here.
			IOUtils.closeQuietly(response);
		}
		// Repeated header names keep only the last value.
		final Map<String, String> respHeaders = headersToMap(response.getAllHeaders());
		return new HttpConnectorResponse(url, status, responseBody, responseEncoding, respHeaders);
	}

	private Map<String, String> headersToMap(Header[] allHeaders) {
		Map<String, String> result = new HashMap<>();
		for (Header h : allHeaders) {
			result.put(h.getName(), h.getValue());
		}
		return result;
	}

	private static SSLContext createSSLContext() {
		final SSLContextBuilder builder = new SSLContextBuilder();
		try {
			final KeyStore keyStore = getKeyStore();
			if (null == keyStore) {
				return null;
			}
			// A null trust strategy means only the normal certificate chain check, against this
			// store.
			builder.loadTrustMaterial(keyStore, null);
			return builder.build();
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			return null;
		}
	}

	public static KeyStore getKeyStore() {
		try {
			final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A missing resource leaves an empty but loaded-less keystore, which is returned as is
			// rather than null.
			final InputStream in = ApacheHttpConnector.class.getResourceAsStream("/org/brilalio/probe/collector/nudge.jks");
			if (null != in) {
				keystore.load(in, KEYSTORE_PWD.toCharArray());
			}
			return keystore;
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			return null;
		}
	}
}
