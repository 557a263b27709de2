/*
 * Stand-in for SEAL's AbstractOIOSAMLToken: an OIOSAML 2.0 assertion (saml:Assertion) read from
 * its DOM: issuer, subject, validity period (saml:Conditions) and attributes
 * (saml:AttributeStatement). The assertion is kept as the root element of a document of its own.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;

import java.time.OffsetDateTime;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractOIOSAMLToken {

    public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    protected final Element dom;

    protected AbstractOIOSAMLToken(Element assertion) {
        if (assertion == null || !SAML.equals(assertion.getNamespaceURI()) || !"Assertion".equals(assertion.getLocalName())) {
            throw new ModelException("Not a SAML 2.0 assertion");
        }
        if (assertion.getOwnerDocument().getDocumentElement() == assertion) {
            this.dom = assertion;
        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document document = factory.newDocumentBuilder().newDocument();
                this.dom = (Element) document.appendChild(document.importNode(assertion, true));
            } catch (ParserConfigurationException e) {
                throw new ModelException("No XML parser", e);
            }
        }
    }

    public Document getDOM() {
        return dom.getOwnerDocument();
    }

    public String getID() {
        return dom.getAttribute("ID");
    }

    public String getIssuer() {
        return text(first(dom, SAML, "Issuer"));
    }

    public Date getNotBefore() {
        return date(conditions(), "NotBefore");
    }

    public Date getNotOnOrAfter() {
        return date(conditions(), "NotOnOrAfter");
    }

    /**
     * Throws when the token is not valid at this moment; the message names the boundary passed, as
     * an xsd:dateTime in UTC.
     */
    public void validateTimestamp() {
        Date now = new Date();
        Date notBefore = getNotBefore();
        Date notOnOrAfter = getNotOnOrAfter();
        if (notBefore != null && now.before(notBefore)) {
            throw new ModelException("OIOSAML token is not valid yet - now: " + XmlUtil.toXMLTimeStamp(now, true)
                    + ". Token validity start: " + XmlUtil.toXMLTimeStamp(notBefore, true) + ".");
        }
        if (notOnOrAfter != null && !now.before(notOnOrAfter)) {
            throw new ModelException("OIOSAML token no longer valid - now: " + XmlUtil.toXMLTimeStamp(now, true)
                    + ". Token validity end: " + XmlUtil.toXMLTimeStamp(notOnOrAfter, true) + ".");
        }
    }

    /** The first value of the named saml:Attribute, or null. */
    protected String getAttribute(String name) {
        Element value = getAttributeValueElement(name);
        return value == null ? null : value.getTextContent().trim();
    }

    protected Element getAttributeValueElement(String name) {
        NodeList attributes = dom.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            if (name.equals(attribute.getAttribute("Name"))) {
                return first(attribute, SAML, "AttributeValue");
            }
        }
        return null;
    }

    protected Element conditions() {
        return first(dom, SAML, "Conditions");
    }

    protected static Element first(Element parent, String namespace, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    protected static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static Date date(Element element, String attribute) {
        if (element == null || !element.hasAttribute(attribute)) {
            return null;
        }
        return Date.from(OffsetDateTime.parse(element.getAttribute(attribute)).toInstant());
    }
}
