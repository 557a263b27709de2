/*
 * Requires the crl.skip rule resource; a missing file fails construction with
 * IllegalStateException.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * X509 certificate guard pattern matcher, read from crl.skip
 */
public class X509CertificateGuardPatternMatcher extends PatternMatcher {

    public X509CertificateGuardPatternMatcher() {
        super("crl.skip");
    }
}
