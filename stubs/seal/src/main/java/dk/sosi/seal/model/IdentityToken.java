/*
 * Stand-in for SEAL's IdentityToken: an OIO-IDWS identity token, the assertion an STS issues for
 * a service consumer to call one audience on behalf of a subject. Besides the assertion's fields it
 * carries the audience, the consumer's IT system, the holder-of-key certificate, the subject's
 * privileges (OIO basic privilege profile) and verified relations to other persons.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class IdentityToken extends AbstractOIOSAMLToken {

    public static final String ATTRIBUTE_IT_SYSTEM_NAME = "dk:healthcare:saml:attribute:ITSystemName";
    public static final String ATTRIBUTE_PRIVILEGES = "dk:gov:saml:attribute:Privileges_intermediate";
    public static final String ATTRIBUTE_SUBJECT_RELATIONS = "dk:healthcare:saml:attribute:SubjectRelations";

    public IdentityToken(Element assertion) {
        super(assertion);
    }

    public String getAudienceRestriction() {
        return text(first(conditions(), SAML, "Audience"));
    }

    public String getITSystemName() {
        return getAttribute(ATTRIBUTE_IT_SYSTEM_NAME);
    }

    /** The holder-of-key certificate from the subject confirmation, DER encoded; null if absent. */
    public byte[] getToken() {
        Element certificate = first(first(dom, SAML, "SubjectConfirmation"), DS, "X509Certificate");
        return certificate == null ? null : XmlUtil.fromBase64(certificate.getTextContent());
    }

    protected String getSubjectNameID() {
        return text(first(first(dom, SAML, "Subject"), SAML, "NameID"));
    }

    public String getSubjectNameIDFormat() {
        Element nameID = first(first(dom, SAML, "Subject"), SAML, "NameID");
        return nameID == null || !nameID.hasAttribute("Format") ? null : nameID.getAttribute("Format");
    }

    /** Null when the token grants no privileges. */
    public BasicPrivileges getPrivileges() {
        Element value = embeddedElement(ATTRIBUTE_PRIVILEGES);
        return value == null ? null : new BasicPrivileges(value);
    }

    /** Null when the token states no relations. */
    public SubjectRelations11Impl getSubjectRelations() {
        Element value = embeddedElement(ATTRIBUTE_SUBJECT_RELATIONS);
        return value == null ? null : new SubjectRelations11Impl(value);
    }

    /**
     * An attribute whose value is an XML document, given either as child element or as Base64
     * text.
     */
    protected Element embeddedElement(String attributeName) {
        Element value = getAttributeValueElement(attributeName);
        if (value == null) {
            return null;
        }
        for (org.w3c.dom.Node child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) {
                return element;
            }
        }
        String text = value.getTextContent().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(XmlUtil.fromBase64(text))).getDocumentElement();
        } catch (Exception e) {
            throw new ModelException("Attribute " + attributeName + " holds no XML", e);
        }
    }
}
