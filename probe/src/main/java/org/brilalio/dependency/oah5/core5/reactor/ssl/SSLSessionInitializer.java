package org.brilalio.dependency.oah5.core5.reactor.ssl;

import javax.net.ssl.SSLEngine;

import org.brilalio.dependency.oah5.core5.net.NamedEndpoint;

/**
 * Generic {@link SSLEngine} initializer invoked during initialization
 * of every TLS/SSL session.
 * <p>
 * The purpose of this callback is to allow for every instance
 * of the {@link SSLEngine} to be initialized.
 * </p>
 *
 *
 */
public interface SSLSessionInitializer {

    /**
     * Runs during initialization of every TLS/SSL session, so each engine gets configured for its
     * endpoint.
     */
    void initialize(NamedEndpoint endpoint, SSLEngine sslEngine);

}
