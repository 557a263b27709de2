/*
 * Stand-in for SEAL's LibertyResponseDOMEnhancer: turns a SOAP response into an OIO-IDWS
 * response in place: WS-Addressing Action, MessageID and RelatesTo headers, a WS-Security header
 * with a timestamp, and the provider's signature, made with the vault's system credentials, over
 * those headers, the timestamp and (when asked) the body.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;
import dk.sosi.seal.vault.CredentialVault;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibertyResponseDOMEnhancer {

    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSA = "http://www.w3.org/2005/08/addressing";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private final CredentialVault signingVault;
    private final Document response;
    private final boolean signBody;
    private String action;
    private String messageID;
    private String relatesTo;

    public LibertyResponseDOMEnhancer(CredentialVault signingVault, Document response, boolean signBody) {
        this.signingVault = signingVault;
        this.response = response;
        this.signBody = signBody;
    }

    public void setWSAddressingAction(String action) {
        this.action = action;
    }

    public void setWSAddressingMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setWSAddressingRelatesTo(String relatesTo) {
        this.relatesTo = relatesTo;
    }

    public void enhanceAndSign() {
        Element envelope = response.getDocumentElement();
        if (!SOAP.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new ModelException("The response is not a SOAP 1.1 envelope");
        }
        CredentialPair credentials = signingVault == null ? null : signingVault.getSystemCredentialPair();
        if (credentials == null || credentials.getPrivateKey() == null) {
            throw new ModelException("No credentials to sign the OIO-IDWS response with");
        }
        NodeList headers = envelope.getElementsByTagNameNS(SOAP, "Header");
        Element header = headers.getLength() > 0 ? (Element) headers.item(0)
                : (Element) envelope.insertBefore(response.createElementNS(SOAP, "soap:Header"), envelope.getFirstChild());
        List<Element> signed = new ArrayList<>();
        signed.add(identified(add(header, WSA, "wsa:Action", action), "action"));
        signed.add(identified(add(header, WSA, "wsa:MessageID", messageID), "messageID"));
        signed.add(identified(add(header, WSA, "wsa:RelatesTo", relatesTo), "relatesTo"));
        NodeList securityHeaders = header.getElementsByTagNameNS(WSSE, "Security");
        Element security = securityHeaders.getLength() > 0 ? (Element) securityHeaders.item(0) : add(header, WSSE, "wsse:Security", null);
        Element timestamp = identified(add(security, WSU, "wsu:Timestamp", null), "timestamp");
        add(timestamp, WSU, "wsu:Created", XmlUtil.toXMLTimeStamp(new Date(), true));
        signed.add(timestamp);
        NodeList bodies = envelope.getElementsByTagNameNS(SOAP, "Body");
        if (signBody && bodies.getLength() > 0) {
            signed.add(identified((Element) bodies.item(0), "body"));
        }
        XmlSignatures.signElements(security, signed, credentials.getPrivateKey(), credentials.getCertificate());
    }

    private static Element identified(Element element, String id) {
        element.setAttributeNS(WSU, "wsu:Id", id);
        return element;
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
