/*
 * Stand-in for the library class dk.sosi.seal.modelbuilders.IDCardModelBuilder: reads a SOSI ID
 * card from its saml:Assertion. The card's fields are the assertion's attributes (DGWS ID card):
 *   IDCardData: sosi:IDCardID, sosi:IDCardVersion, sosi:IDCardType (user or system),
 *               sosi:AuthenticationLevel
 *   UserLog:    medcom:UserCivilRegistrationNumber, medcom:UserGivenName, medcom:UserSurName,
 *               medcom:UserEmailAddress, medcom:UserOccupation, medcom:UserRole,
 *               medcom:UserAuthorizationCode
 *   SystemLog:  medcom:ITSystemName, medcom:CareProviderID (its NameFormat is the identifier type),
 *               medcom:CareProviderName
 * with the issuer, the validity period (saml:Conditions) and the subject's NameID. A card carrying
 * a ds:Signature must verify against the certificate in it, or the build fails with
 * SignatureInvalidModelBuildException.
 */
package dk.sosi.seal.modelbuilders;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.model.SystemInfo;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.xml.XmlSignatures;

import java.time.OffsetDateTime;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IDCardModelBuilder {

    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String CPR_NAME_FORMAT = "medcom:cprnumber";

    public IDCard buildModel(Element assertion) {
        if (assertion == null || !SAML.equals(assertion.getNamespaceURI()) || !"Assertion".equals(assertion.getLocalName())) {
            throw new ModelException("No ID card: not a SAML 2.0 assertion");
        }
        Element signature = XmlSignatures.childSignature(assertion);
        if (signature != null) {
            XmlSignatures.verify(signature);
        }
        String version = attribute(assertion, "sosi:IDCardVersion");
        String idCardID = attribute(assertion, "sosi:IDCardID");
        String level = attribute(assertion, "sosi:AuthenticationLevel");
        if (idCardID == null || level == null) {
            throw new ModelException("No ID card: the assertion lacks sosi:IDCardID or sosi:AuthenticationLevel");
        }
        AuthenticationLevel authenticationLevel = AuthenticationLevel.getEnumeratedValue(Integer.parseInt(level));
        Element nameID = first(first(assertion, "Subject"), "NameID");
        String alternativeIdentifier = nameID != null && !CPR_NAME_FORMAT.equals(nameID.getAttribute("Format")) ? nameID.getTextContent().trim() : null;
        String issuer = text(first(assertion, "Issuer"));
        Element conditions = first(assertion, "Conditions");
        Date created = date(conditions, "NotBefore");
        Date expiry = date(conditions, "NotOnOrAfter");

        Element careProviderID = attributeElement(assertion, "medcom:CareProviderID");
        CareProvider careProvider = new CareProvider(careProviderID != null ? careProviderID.getAttribute("NameFormat") : null,
                attribute(assertion, "medcom:CareProviderID"), attribute(assertion, "medcom:CareProviderName"));
        SystemInfo systemInfo = new SystemInfo(careProvider, attribute(assertion, "medcom:ITSystemName"));

        if ("user".equals(attribute(assertion, "sosi:IDCardType"))) {
            UserInfo userInfo = new UserInfo(
                    attribute(assertion, "medcom:UserCivilRegistrationNumber"),
                    attribute(assertion, "medcom:UserGivenName"),
                    attribute(assertion, "medcom:UserSurName"),
                    attribute(assertion, "medcom:UserEmailAddress"),
                    attribute(assertion, "medcom:UserOccupation"),
                    attribute(assertion, "medcom:UserRole"),
                    attribute(assertion, "medcom:UserAuthorizationCode"));
            return new UserIDCard(version, idCardID, authenticationLevel, alternativeIdentifier, issuer, created, expiry, assertion, systemInfo, userInfo);
        }
        return new SystemIDCard(version, idCardID, authenticationLevel, alternativeIdentifier, issuer, created, expiry, assertion, systemInfo);
    }

    private static Element attributeElement(Element assertion, String name) {
        NodeList attributes = assertion.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            if (name.equals(attribute.getAttribute("Name"))) {
                return attribute;
            }
        }
        return null;
    }

    private static String attribute(Element assertion, String name) {
        return text(first(attributeElement(assertion, name), "AttributeValue"));
    }

    private static Element first(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagNameNS(SAML, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static Date date(Element element, String attribute) {
        if (element == null || !element.hasAttribute(attribute)) {
            return null;
        }
        return Date.from(OffsetDateTime.parse(element.getAttribute(attribute)).toInstant());
    }
}
