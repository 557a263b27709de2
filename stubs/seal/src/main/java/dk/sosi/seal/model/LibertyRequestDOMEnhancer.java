/*
 * Stand-in for the library class dk.sosi.seal.model.LibertyRequestDOMEnhancer: turns a SOAP 1.1
 * request into an OIO-IDWS (Liberty ID-WSF) request in place: the sbf:Framework, WS-Addressing
 * Action and MessageID headers, and a WS-Security header with a timestamp, the identity token and
 * the consumer's signature over the body, the timestamp and those headers. The signature is made
 * with the vault's system credential, the holder-of-key the identity token names.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibertyRequestDOMEnhancer {

    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSA = "http://www.w3.org/2005/08/addressing";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = XmlSignatures.WSU;
    public static final String SBF = "urn:liberty:sb";

    private final CredentialVault signingVault;
    private final Document request;
    private IdentityToken identityToken;
    private String action;
    private String messageID;

    public LibertyRequestDOMEnhancer(CredentialVault signingVault, Document request) {
        this.signingVault = signingVault;
        this.request = request;
    }

    public void setIdentityToken(IdentityToken identityToken) {
        this.identityToken = identityToken;
    }

    public void setWSAddressingAction(String action) {
        this.action = action;
    }

    public void setWSAddressingMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void enhanceAndSign() {
        Element envelope = request.getDocumentElement();
        if (!SOAP.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new ModelException("The request is not a SOAP 1.1 envelope");
        }
        if (identityToken == null) {
            throw new ModelException("No identity token to send");
        }
        CredentialPair credentials = signingVault == null ? null : signingVault.getSystemCredentialPair();
        if (credentials == null || credentials.getPrivateKey() == null) {
            throw new ModelException("No credentials to sign the OIO-IDWS request with");
        }
        NodeList bodies = envelope.getElementsByTagNameNS(SOAP, "Body");
        if (bodies.getLength() == 0) {
            throw new ModelException("The request has no SOAP body");
        }
        Element body = (Element) bodies.item(0);
        body.setAttributeNS(WSU, "wsu:Id", "body");
        NodeList headers = envelope.getElementsByTagNameNS(SOAP, "Header");
        Element header = headers.getLength() > 0 ? (Element) headers.item(0)
                : (Element) envelope.insertBefore(request.createElementNS(SOAP, "soap:Header"), body);

        Element framework = add(header, SBF, "sbf:Framework", null);
        framework.setAttribute("version", "2.0");
        framework.setAttributeNS(WSU, "wsu:Id", "framework");
        Element actionElement = add(header, WSA, "wsa:Action", action);
        actionElement.setAttributeNS(WSU, "wsu:Id", "action");
        Element messageIDElement = add(header, WSA, "wsa:MessageID", messageID);
        messageIDElement.setAttributeNS(WSU, "wsu:Id", "messageID");
        Element security = add(header, WSSE, "wsse:Security", null);
        Element timestamp = add(security, WSU, "wsu:Timestamp", null);
        timestamp.setAttributeNS(WSU, "wsu:Id", "timestamp");
        add(timestamp, WSU, "wsu:Created", XmlUtil.toXMLTimeStamp(new Date(), true));
        security.appendChild(request.importNode(identityToken.getDOM().getDocumentElement(), true));

        XmlSignatures.signElements(security, List.of(framework, actionElement, messageIDElement, timestamp, body),
                credentials.getPrivateKey(), credentials.getCertificate());
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
