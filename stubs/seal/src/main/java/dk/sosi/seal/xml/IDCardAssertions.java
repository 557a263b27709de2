/*
 * Helper of this library stand-in (not a member of the library it stands for): writes a SOSI ID
 * card as the saml:Assertion that IDCardModelBuilder reads (id "IDCard"; the attribute statements
 * IDCardData, UserLog for a user card and SystemLog), as the root of a document of its own. The
 * assertion is unsigned; an STS signs it with XmlSignatures.signEnveloped(assertion, "id", ...).
 */
package dk.sosi.seal.xml;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.UserInfo;

import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class IDCardAssertions {

    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String NAME_FORMAT_CPR = "medcom:cprnumber";
    public static final String NAME_FORMAT_OTHER = "medcom:other";

    private IDCardAssertions() {
    }

    /**
     * A user card when userInfo is given (its subject is the user's CPR number), else a system card
     * whose subject is the alternative identifier.
     */
    public static Element create(String idCardID, AuthenticationLevel level, String issuer, Date notBefore, Date notOnOrAfter,
                                 String alternativeIdentifier, CareProvider careProvider, String itSystemName, UserInfo userInfo) {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
        Element assertion = (Element) document.appendChild(document.createElementNS(SAML, "saml:Assertion"));
        assertion.setAttribute("id", "IDCard");
        assertion.setAttribute("IssueInstant", XmlUtil.toXMLTimeStamp(notBefore, true));
        assertion.setAttribute("Version", "2.0");
        add(assertion, "saml:Issuer", issuer);
        Element nameID = add(add(assertion, "saml:Subject", null), "saml:NameID", userInfo != null ? userInfo.getCPR() : alternativeIdentifier);
        nameID.setAttribute("Format", userInfo != null ? NAME_FORMAT_CPR : NAME_FORMAT_OTHER);
        Element conditions = add(assertion, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", XmlUtil.toXMLTimeStamp(notBefore, true));
        conditions.setAttribute("NotOnOrAfter", XmlUtil.toXMLTimeStamp(notOnOrAfter, true));

        Element idCardData = statement(assertion, "IDCardData");
        attribute(idCardData, "sosi:IDCardID", idCardID);
        attribute(idCardData, "sosi:IDCardVersion", "1.0.1");
        attribute(idCardData, "sosi:IDCardType", userInfo != null ? "user" : "system");
        attribute(idCardData, "sosi:AuthenticationLevel", String.valueOf(level.getLevel()));
        if (userInfo != null) {
            Element userLog = statement(assertion, "UserLog");
            attribute(userLog, "medcom:UserCivilRegistrationNumber", userInfo.getCPR());
            attribute(userLog, "medcom:UserGivenName", userInfo.getGivenName());
            attribute(userLog, "medcom:UserSurName", userInfo.getSurName());
            attribute(userLog, "medcom:UserEmailAddress", userInfo.getEmail());
            attribute(userLog, "medcom:UserRole", userInfo.getRole());
            attribute(userLog, "medcom:UserOccupation", userInfo.getOccupation());
            attribute(userLog, "medcom:UserAuthorizationCode", userInfo.getAuthorizationCode());
        }
        Element systemLog = statement(assertion, "SystemLog");
        attribute(systemLog, "medcom:ITSystemName", itSystemName);
        attribute(systemLog, "medcom:CareProviderID", careProvider.getID()).setAttribute("NameFormat", careProvider.getType());
        attribute(systemLog, "medcom:CareProviderName", careProvider.getOrgName());
        return assertion;
    }

    private static Element statement(Element assertion, String id) {
        Element statement = add(assertion, "saml:AttributeStatement", null);
        statement.setAttribute("id", id);
        return statement;
    }

    /** Written only when the value is given; returns the saml:Attribute (or a detached one). */
    private static Element attribute(Element statement, String name, String value) {
        Element attribute = statement.getOwnerDocument().createElementNS(SAML, "saml:Attribute");
        if (value != null) {
            statement.appendChild(attribute);
            attribute.setAttribute("Name", name);
            add(attribute, "saml:AttributeValue", value);
        }
        return attribute;
    }

    private static Element add(Element parent, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(SAML, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
