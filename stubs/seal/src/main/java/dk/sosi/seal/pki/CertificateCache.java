/*
 * Stand-in for SEAL's CertificateCache: where a federation keeps the certificates it has fetched,
 * by category and key (for intermediate certificates the key is the URL they are published at).
 */
package dk.sosi.seal.pki;

import java.security.cert.X509Certificate;

public interface CertificateCache {

    enum Category {
        IntermediateCert
    }

    void putCertificate(Category category, String key, X509Certificate certificate) throws PKIException;

    /** Null when the cache holds no certificate under the key. */
    X509Certificate getCertificate(Category category, String key) throws PKIException;
}
