/*
 * Stand-in for SEAL's LibertyResponse: an OIO-IDWS (Liberty ID-WSF) response as received, whose
 * WS-Security signature can be checked against the party that is trusted to have signed it.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialVault;

import org.w3c.dom.Document;

public class LibertyResponse {

    private final Document response;

    public LibertyResponse(Document response) {
        this.response = response;
    }

    /** The signature must verify and be made with the system certificate of the given vault. */
    public void validateSignatureAndTrust(CredentialVault trustedVault) {
        new LibertySignatureValidator(trustedVault, response.getDocumentElement()).validateSignatureAndTrust();
    }
}
