package org.brilalio.dependency.oah5.core5.reactor.ssl;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.brilalio.dependency.oah5.core5.net.NamedEndpoint;

/**
 * Generic interface to verify SSL session.
 * <p>
 * The purpose of this callback is to allow for the SSL session to be verified
 * once the security handshake is complete.
 * </p>
 *
 *
 */
public interface SSLSessionVerifier {

    /**
     * Verifies the session of the given {@link SSLEngine}.
     *
     * @param endpoint the remote host name
     * @param sslEngine the secured SSL engine
     * @return the connection details if the SSL session is valid
     * @throws SSLException in case of an error
     */
    TlsDetails verify(NamedEndpoint endpoint, SSLEngine sslEngine) throws SSLException;

}
