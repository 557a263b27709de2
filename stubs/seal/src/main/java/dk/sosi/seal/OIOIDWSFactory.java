/*
 * Stand-in for SEAL's OIOIDWSFactory: reads and checks OIO-IDWS (Liberty ID-WSF) requests for
 * one federation, and makes the enhancers that sign requests and responses. A request is accepted only when
 * the identity token's signature verifies with a certificate the federation trusts and the
 * message is signed with the token's holder-of-key; this stand-in does not check OIO-IDWS
 * signatures yet, so every request is refused as not verified.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.LibertyRequest;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;
import dk.sosi.seal.model.LibertyResponseDOMEnhancer;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.CredentialVault;

import org.w3c.dom.Document;

public class OIOIDWSFactory {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final Federation federation;
    private final CredentialVault credentialVault;

    public OIOIDWSFactory(Federation federation, CredentialVault credentialVault) {
        this.federation = federation;
        this.credentialVault = credentialVault;
    }

    public Federation getFederation() {
        return federation;
    }

    public CredentialVault getCredentialVault() {
        return credentialVault;
    }

    public LibertyRequest createRequest(Document request) {
        if (request.getElementsByTagNameNS(SAML, "Assertion").getLength() == 0) {
            throw new ModelException("No identity token in the OIO-IDWS request");
        }
        throw new SignatureInvalidModelBuildException("The OIO-IDWS request was not verified: this SEAL stand-in does not check OIO-IDWS signatures yet");
    }

    /** The enhancer that makes a SOAP request an OIO-IDWS request, signed with this factory's vault. */
    public LibertyRequestDOMEnhancer createRequestDOMEnhancer(Document request) {
        return new LibertyRequestDOMEnhancer(credentialVault, request);
    }

    public static LibertyResponseDOMEnhancer createResponseDomEnhancer(CredentialVault signingVault, Document response, boolean signBody) {
        return new LibertyResponseDOMEnhancer(signingVault, response);
    }
}
