/*
 * Stand-in for SEAL's EmptyCredentialVault: a vault without credentials, for parties that only
 * read and check messages and never sign.
 */
package dk.sosi.seal.vault;

public class EmptyCredentialVault implements CredentialVault {

    @Override
    public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
        return null;
    }
}
