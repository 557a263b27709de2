/*
 * Stand-in for the test library's IdentityProvider: the party that verifies identities and signs
 * the ID cards and identity tokens issued for them, by name, audience and credentials.
 */
package dk.nsp.test.idp.model;

import dk.sosi.seal.vault.CredentialVault;

public class IdentityProvider {

    private final String name;
    private final String audience;
    private final CredentialVault credentialVault;

    public IdentityProvider(String name, String audience, CredentialVault credentialVault) {
        this.name = name;
        this.audience = audience;
        this.credentialVault = credentialVault;
    }

    public String getName() {
        return name;
    }

    public String getAudience() {
        return audience;
    }

    public CredentialVault getCredentialVault() {
        return credentialVault;
    }
}
