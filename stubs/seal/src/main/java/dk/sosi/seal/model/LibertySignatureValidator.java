/*
 * Stand-in for SEAL's LibertySignatureValidator: checks the WS-Security signature of an OIO-IDWS
 * (Liberty ID-WSF) message, the ds:Signature in the soap:Header's wsse:Security: every signed
 * part's digest and the signature value, with the certificate the signature carries.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlSignatures;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibertySignatureValidator {

    private final CredentialVault credentialVault;
    private final Element envelope;

    public LibertySignatureValidator(CredentialVault credentialVault, Element envelope) {
        this.credentialVault = credentialVault;
        this.envelope = envelope;
    }

    /** Throws SignatureInvalidModelBuildException when the message is unsigned or the signature does not verify. */
    public void validateSignature() {
        signerCertificate();
    }

    /** As validateSignature, and the signer must be the vault's own system certificate. */
    void validateSignatureAndTrust() {
        X509Certificate signer = signerCertificate();
        CredentialPair trusted = credentialVault == null ? null : credentialVault.getSystemCredentialPair();
        if (trusted == null || !signer.equals(trusted.getCertificate())) {
            throw new SignatureInvalidModelBuildException("The message is not signed by a trusted party: " + signer.getSubjectX500Principal());
        }
    }

    private X509Certificate signerCertificate() {
        NodeList headers = envelope.getElementsByTagNameNS(LibertyRequestDOMEnhancer.SOAP, "Header");
        NodeList securities = headers.getLength() == 0 ? null : ((Element) headers.item(0)).getElementsByTagNameNS(LibertyRequestDOMEnhancer.WSSE, "Security");
        Element signature = securities == null || securities.getLength() == 0 ? null : XmlSignatures.childSignature((Element) securities.item(0));
        if (signature == null) {
            throw new SignatureInvalidModelBuildException("The message carries no WS-Security signature");
        }
        return XmlSignatures.verify(signature);
    }
}
