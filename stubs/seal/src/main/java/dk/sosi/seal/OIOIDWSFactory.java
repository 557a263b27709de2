/*
 * Stand-in for SEAL's OIOIDWSFactory: reads and checks OIO-IDWS (Liberty ID-WSF) requests for
 * one federation, and makes the enhancers that sign requests and responses. A request is accepted only when
 * the identity token's signature verifies with a certificate the federation trusts as an STS, and
 * the message's signature, which must cover the SOAP body, verifies with the token's
 * holder-of-key certificate. Then the token must be valid in time.
 */
package dk.sosi.seal;

import static dk.sosi.seal.SOSIFactory.child;
import static dk.sosi.seal.SOSIFactory.text;

import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.LibertyRequest;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;
import dk.sosi.seal.model.LibertyResponse;
import dk.sosi.seal.model.LibertyResponseDOMEnhancer;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.pki.Federation;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.CertificateParser;
import dk.sosi.seal.xml.XmlSignatures;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OIOIDWSFactory {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SOAP = LibertyRequestDOMEnhancer.SOAP;
    private static final String WSSE = LibertyRequestDOMEnhancer.WSSE;
    private static final String WSU = LibertyRequestDOMEnhancer.WSU;
    private static final String WSA = LibertyRequestDOMEnhancer.WSA;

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
        Element envelope = request.getDocumentElement();
        Element header = child(envelope, SOAP, "Header");
        Element security = child(header, WSSE, "Security");
        Element assertion = child(security, SAML, "Assertion");
        if (assertion == null) {
            throw new ModelException("No identity token in the OIO-IDWS request");
        }
        Element tokenSignature = XmlSignatures.childSignature(assertion);
        if (tokenSignature == null || !federation.isValidSTSCertificate(XmlSignatures.verify(tokenSignature))) {
            throw new SignatureInvalidModelBuildException("The identity token is not signed by an STS the federation trusts");
        }
        CitizenIdentityToken identityToken = new CitizenIdentityToken(assertion, false);
        Element messageSignature = XmlSignatures.childSignature(security);
        if (messageSignature == null || identityToken.getToken() == null
                || !CertificateParser.asCertificate(identityToken.getToken()).equals(XmlSignatures.verify(messageSignature))) {
            throw new SignatureInvalidModelBuildException("The OIO-IDWS request is not signed with the identity token's holder-of-key");
        }
        Element body = child(envelope, SOAP, "Body");
        if (body == null || !signedIds(messageSignature).contains("#" + body.getAttributeNS(WSU, "Id"))) {
            throw new SignatureInvalidModelBuildException("The OIO-IDWS request's signature does not cover its body");
        }
        identityToken.validateTimestamp();
        Element created = child(child(security, WSU, "Timestamp"), WSU, "Created");
        return new LibertyRequest(identityToken,
                created == null ? null : Date.from(OffsetDateTime.parse(created.getTextContent().trim()).toInstant()),
                text(child(header, WSA, "Action")), text(child(header, WSA, "MessageID")));
    }

    /** Reads a signed OIO-IDWS response, to check its signature with LibertyResponse. */
    public static LibertyResponse createResponse(Document response) {
        return new LibertyResponse(response);
    }

    private static Set<String> signedIds(Element signature) {
        Set<String> ids = new HashSet<>();
        NodeList references = signature.getElementsByTagNameNS(XmlSignatures.DS, "Reference");
        for (int i = 0; i < references.getLength(); i++) {
            ids.add(((Element) references.item(i)).getAttribute("URI"));
        }
        return ids;
    }

    /** The enhancer that makes a SOAP request an OIO-IDWS request, signed with this factory's vault. */
    public LibertyRequestDOMEnhancer createRequestDOMEnhancer(Document request) {
        return new LibertyRequestDOMEnhancer(credentialVault, request);
    }

    public static LibertyResponseDOMEnhancer createResponseDomEnhancer(CredentialVault signingVault, Document response, boolean signBody) {
        return new LibertyResponseDOMEnhancer(signingVault, response, signBody);
    }
}
