package org.brilalio.dependency.oah5.core5.reactor.ssl;

/**
 * Operational modes of an SSL channel.
 *
 *
 * @see SSLSessionInitializer
 *
 */
public enum SSLMode { CLIENT, SERVER }
