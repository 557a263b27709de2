/*
 * Stand-in for SEAL's CredentialVaultException: a keystore that cannot be read, or a missing key.
 * Unchecked.
 */
package dk.sosi.seal.vault;

public class CredentialVaultException extends RuntimeException {

    public CredentialVaultException(String message) {
        super(message);
    }

    public CredentialVaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
