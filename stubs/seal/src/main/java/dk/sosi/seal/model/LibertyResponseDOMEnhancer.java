/*
 * Stand-in for SEAL's LibertyResponseDOMEnhancer: turns a SOAP response into an OIO-IDWS
 * response in place: WS-Addressing Action, MessageID and RelatesTo headers, a WS-Security header
 * with a timestamp, and the provider's signature made with the vault's credentials. This stand-in
 * does not sign yet; enhanceAndSign refuses rather than send an unsigned response.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;
import dk.sosi.seal.vault.CredentialVault;

import java.util.Date;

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
    private String action;
    private String messageID;
    private String relatesTo;

    public LibertyResponseDOMEnhancer(CredentialVault signingVault, Document response) {
        this.signingVault = signingVault;
        this.response = response;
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
        NodeList headers = envelope.getElementsByTagNameNS(SOAP, "Header");
        Element header = headers.getLength() > 0 ? (Element) headers.item(0)
                : (Element) envelope.insertBefore(response.createElementNS(SOAP, "soap:Header"), envelope.getFirstChild());
        add(header, WSA, "wsa:Action", action);
        add(header, WSA, "wsa:MessageID", messageID);
        add(header, WSA, "wsa:RelatesTo", relatesTo);
        Element security = add(header, WSSE, "wsse:Security", null);
        Element timestamp = add(security, WSU, "wsu:Timestamp", null);
        add(timestamp, WSU, "wsu:Created", XmlUtil.toXMLTimeStamp(new Date(), true));
        if (signingVault == null || signingVault.getSystemCredentialPair() == null) {
            throw new ModelException("No credentials to sign the OIO-IDWS response with");
        }
        throw new ModelException("The OIO-IDWS response was not signed: this SEAL stand-in does not sign responses yet");
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
