/*
 * Stand-in for the library class dk.sosi.seal.model.dombuilders.JWTToIdentityTokenRequestDOMBuilder:
 * builds the SOAP 1.1 WS-Trust Issue request that asks an STS for an identity token for the
 * subject of a bearer JWT and one audience. The JWT travels in the RequestSecurityToken as
 * wst14:ActAs/wsse:BinarySecurityToken (value type urn:ietf:params:oauth:token-type:jwt), the
 * audience as wsp:AppliesTo. The body, the timestamp and the WS-Addressing headers are signed with
 * the signing vault's system credential; its certificate becomes the token's holder-of-key.
 */
package dk.sosi.seal.model.dombuilders;

import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JWTToIdentityTokenRequestDOMBuilder {

    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSA = "http://www.w3.org/2005/08/addressing";
    public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU = XmlSignatures.WSU;
    public static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    public static final String WST14 = "http://docs.oasis-open.org/ws-sx/ws-trust/200802";
    public static final String WSP = "http://www.w3.org/ns/ws-policy";
    public static final String ISSUE_ACTION = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";
    public static final String JWT_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:jwt";
    public static final String SAML2_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";

    private String jwtToken;
    private CredentialVault signingVault;
    private String audience;

    public void setJWTToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void setSigningVault(CredentialVault signingVault) {
        this.signingVault = signingVault;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public Document build() {
        if (jwtToken == null || audience == null) {
            throw new ModelException("A JWT and an audience are needed");
        }
        CredentialPair credentials = signingVault == null ? null : signingVault.getSystemCredentialPair();
        if (credentials == null || credentials.getPrivateKey() == null || credentials.getCertificate() == null) {
            throw new ModelException("No credentials to sign the token request with");
        }
        Document document = newDocument();
        Element envelope = (Element) document.appendChild(document.createElementNS(SOAP, "soap:Envelope"));
        Element header = add(envelope, SOAP, "soap:Header", null);
        Element action = add(header, WSA, "wsa:Action", ISSUE_ACTION);
        action.setAttributeNS(WSU, "wsu:Id", "action");
        Element messageID = add(header, WSA, "wsa:MessageID", "urn:uuid:" + UUID.randomUUID());
        messageID.setAttributeNS(WSU, "wsu:Id", "messageID");
        Element security = add(header, WSSE, "wsse:Security", null);
        Element timestamp = add(security, WSU, "wsu:Timestamp", null);
        timestamp.setAttributeNS(WSU, "wsu:Id", "timestamp");
        add(timestamp, WSU, "wsu:Created", XmlUtil.toXMLTimeStamp(new Date(), true));

        Element body = add(envelope, SOAP, "soap:Body", null);
        body.setAttributeNS(WSU, "wsu:Id", "body");
        Element rst = add(body, WST, "wst:RequestSecurityToken", null);
        rst.setAttribute("Context", "urn:uuid:" + UUID.randomUUID());
        add(rst, WST, "wst:TokenType", SAML2_TOKEN_TYPE);
        add(rst, WST, "wst:RequestType", WST + "/Issue");
        Element actAs = add(rst, WST14, "wst14:ActAs", null);
        Element token = add(actAs, WSSE, "wsse:BinarySecurityToken", jwtToken);
        token.setAttribute("ValueType", JWT_TOKEN_TYPE);
        Element appliesTo = add(rst, WSP, "wsp:AppliesTo", null);
        Element endpointReference = add(appliesTo, WSA, "wsa:EndpointReference", null);
        add(endpointReference, WSA, "wsa:Address", audience);

        XmlSignatures.signElements(security, List.of(action, messageID, timestamp, body), credentials.getPrivateKey(), credentials.getCertificate());
        return document;
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
