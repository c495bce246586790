package org.brilalio.dependency.oah5.core5.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A strategy to establish trustworthiness of certificates without consulting
 * the trust manager configured in the actual SSL context. This interface can
 * be used to override the standard JSSE certificate verification process.
 * <p>
 * Please note that classes implementing this interface <b>MUST</b> avoid any
 * blocking operation, as these methods are called from an I/O dispatch thread!
 *
 *
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted without consulting the
     * trust manager configured in the actual SSL context. This method can be used to
     * override the standard JSSE certificate verification process.
     *
     * @param chain self-signed certificate chain
     * @param authType authentication type as described <a href=
     * "http://docs.oracle.com/javase/1.5.0/docs/api/java/security/cert/X509TrustManager.html#getAcceptedIssuers()">here</a>
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

}
