/*
 * Stand-in for the test library's ServiceConsumer: the IT system that sends the requests, by name,
 * with the credentials it signs them with (the holder-of-key of identity tokens).
 */
package dk.nsp.test.idp.model;

import dk.sosi.seal.vault.CredentialVault;

public interface ServiceConsumer {

    CredentialVault getCredentialVault();

    String getName();
}
