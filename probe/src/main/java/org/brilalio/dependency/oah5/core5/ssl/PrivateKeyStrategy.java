package org.brilalio.dependency.oah5.core5.ssl;

import java.util.Map;

import javax.net.ssl.SSLParameters;

/**
 * Selection strategy for the client private key to be used with client authentication.
 */
public interface PrivateKeyStrategy {

    /**
     * Determines the alias of the client private key to be used with client authentication.
     * Use of the {@link SSLParameters} argument is optional and allows the specific context
     * to be considered in the decision. For example the protocol can determined by retrieving
     * the value of {@link SSLParameters#getProtocols()}.
     *
     * @param aliases the supported client authentication aliases
     * @param sslParameters the optional initialization parameters, possibly {@code null}
     * @return the alias to be used, or {@code null} to not utilize client authentication
     */
    String chooseAlias(Map<String, PrivateKeyDetails> aliases, SSLParameters sslParameters);

}
