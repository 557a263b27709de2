/*
 * Stand-in for SEAL's CredentialVault: holds the certificate and key a system signs with.
 */
package dk.sosi.seal.vault;

public interface CredentialVault {

    /** The system's own certificate and key; null when the vault holds none. */
    CredentialPair getSystemCredentialPair() throws CredentialVaultException;
}
