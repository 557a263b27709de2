/*
 * Stand-in for SEAL's HashMapCertificateCache: a CertificateCache held in memory.
 */
package dk.sosi.seal.pki.impl;

import dk.sosi.seal.pki.CertificateCache;
import dk.sosi.seal.pki.PKIException;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HashMapCertificateCache implements CertificateCache {

    private final Map<Category, Map<String, X509Certificate>> certificates = new ConcurrentHashMap<>();

    @Override
    public void putCertificate(Category category, String key, X509Certificate certificate) throws PKIException {
        certificates.computeIfAbsent(category, c -> new ConcurrentHashMap<>()).put(key, certificate);
    }

    @Override
    public X509Certificate getCertificate(Category category, String key) throws PKIException {
        Map<String, X509Certificate> byKey = certificates.get(category);
        return byKey == null ? null : byKey.get(key);
    }
}
