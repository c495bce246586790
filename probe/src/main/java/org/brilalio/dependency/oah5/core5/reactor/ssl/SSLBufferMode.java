package org.brilalio.dependency.oah5.core5.reactor.ssl;

/**
 * Specification of buffering modes for SSL input and output.
 * <p>
 * The actual buffers are handled by SSL engines of an SSL session.
 * </p>
 * <p>
 * {@code STATIC} mode dictates that the input and output buffers are allocated
 * statically at the time the SSL session is created. This mode provides the
 * best performance but does not ensure tight compliance to SSL/TLS specification.
 * </p>
 * <p>
 * {@code DYNAMIC} mode dictates that the input and output buffers should be
 * allocated dynamically as needed. This mode provides tight compliance to
 * SSL/TLS specification but may result in degraded performance.
 * </p>
 *
 *
 * @see SSLSessionInitializer
 *
 */
public enum SSLBufferMode { STATIC, DYNAMIC }
