/*
 * Stand-in for SEAL's CertificateParser: DER bytes to an X.509 certificate.
 */
package dk.sosi.seal.xml;

import dk.sosi.seal.pki.PKIException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateParser {

    private CertificateParser() {
    }

    public static X509Certificate asCertificate(byte[] encoded) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new PKIException("Could not parse certificate", e);
        }
    }
}
