/*
 * Stand-in for SEAL's PKIException: a failure reading, parsing or trusting a certificate.
 * Unchecked, as callers rethrow it from methods that declare nothing.
 */
package dk.sosi.seal.pki;

public class PKIException extends RuntimeException {

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
