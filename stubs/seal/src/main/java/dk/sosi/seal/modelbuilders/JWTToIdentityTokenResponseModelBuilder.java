/*
 * Stand-in for the library class dk.sosi.seal.modelbuilders.JWTToIdentityTokenResponseModelBuilder:
 * reads the STS answer to a JWT exchange. A SOAP fault gives a fault response with its faultcode
 * and faultstring; otherwise the saml:Assertion in wst:RequestedSecurityToken is the identity
 * token, whose signature must verify against the certificate it carries.
 */
package dk.sosi.seal.modelbuilders;

import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.JWTToIdentityTokenResponse;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.xml.XmlSignatures;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JWTToIdentityTokenResponseModelBuilder {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";

    public JWTToIdentityTokenResponse build(Document response) {
        NodeList faults = response.getElementsByTagNameNS(SOAP, "Fault");
        if (faults.getLength() > 0) {
            Element fault = (Element) faults.item(0);
            return new JWTToIdentityTokenResponse(null, childText(fault, "faultcode"), childText(fault, "faultstring"));
        }
        NodeList requested = response.getElementsByTagNameNS(WST, "RequestedSecurityToken");
        NodeList assertions = requested.getLength() == 0 ? null : ((Element) requested.item(0)).getElementsByTagNameNS(SAML, "Assertion");
        if (assertions == null || assertions.getLength() == 0) {
            throw new ModelException("The STS response holds neither a token nor a fault");
        }
        Element assertion = (Element) assertions.item(0);
        Element signature = XmlSignatures.childSignature(assertion);
        if (signature == null) {
            throw new SignatureInvalidModelBuildException("The identity token is not signed");
        }
        XmlSignatures.verify(signature);
        return new JWTToIdentityTokenResponse(new IdentityToken(assertion), null, null);
    }

    private static String childText(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagName(localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
