/*
 * Stand-in for SEAL's CitizenIdentityTokenBuilder: issues a citizen identity token, the
 * saml:Assertion CitizenIdentityToken reads, signed (enveloped signature) with the system
 * credentials of the signing vault. The holder-of-key certificate goes into the subject
 * confirmation; privileges, subject relations and blurring instructions into attributes, as
 * Base64 of their XML.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CitizenIdentityTokenBuilder {

    private static final String SAML = AbstractOIOSAMLToken.SAML;
    private static final String DS = AbstractOIOSAMLToken.DS;

    private String subjectNameID;
    private String subjectNameIDFormat;
    private String cpr;
    private String itSystemName;
    private String recipientURL;
    private String audience;
    private X509Certificate holderOfKey;
    private CredentialVault signingVault;
    private BasicPrivilegesDOMBuilder privileges;
    private SubjectRelations11DomBuilder subjectRelations;
    private BlurringInstructions11DomBuilder blurringInstructions;
    private Date notBefore;
    private Date notOnOrAfter;
    private Date deliveryNotOnOrAfter;
    private String issuer;

    public CitizenIdentityTokenBuilder setSubjectNameID(String subjectNameID) {
        this.subjectNameID = subjectNameID;
        return this;
    }

    public CitizenIdentityTokenBuilder setSubjectNameIDFormat(String subjectNameIDFormat) {
        this.subjectNameIDFormat = subjectNameIDFormat;
        return this;
    }

    public CitizenIdentityTokenBuilder setCprNumberAttribute(String cpr) {
        this.cpr = cpr;
        return this;
    }

    public CitizenIdentityTokenBuilder setITSystemName(String itSystemName) {
        this.itSystemName = itSystemName;
        return this;
    }

    public CitizenIdentityTokenBuilder setRecipientURL(String recipientURL) {
        this.recipientURL = recipientURL;
        return this;
    }

    public CitizenIdentityTokenBuilder setAudienceRestriction(String audience) {
        this.audience = audience;
        return this;
    }

    public CitizenIdentityTokenBuilder setHolderOfKeyCertificate(X509Certificate holderOfKey) {
        this.holderOfKey = holderOfKey;
        return this;
    }

    public CitizenIdentityTokenBuilder setSigningVault(CredentialVault signingVault) {
        this.signingVault = signingVault;
        return this;
    }

    public CitizenIdentityTokenBuilder setPrivileges(BasicPrivilegesDOMBuilder privileges) {
        this.privileges = privileges;
        return this;
    }

    public CitizenIdentityTokenBuilder setSubjectRelations(SubjectRelations11DomBuilder subjectRelations) {
        this.subjectRelations = subjectRelations;
        return this;
    }

    public CitizenIdentityTokenBuilder setBlurringInstructions(BlurringInstructions11DomBuilder blurringInstructions) {
        this.blurringInstructions = blurringInstructions;
        return this;
    }

    public CitizenIdentityTokenBuilder setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
        return this;
    }

    public CitizenIdentityTokenBuilder setNotOnOrAfter(Date notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
        return this;
    }

    public CitizenIdentityTokenBuilder setDeliveryNotOnOrAfter(Date deliveryNotOnOrAfter) {
        this.deliveryNotOnOrAfter = deliveryNotOnOrAfter;
        return this;
    }

    public CitizenIdentityTokenBuilder setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public CitizenIdentityToken build() {
        CredentialPair credentials = signingVault == null ? null : signingVault.getSystemCredentialPair();
        if (credentials == null || credentials.getPrivateKey() == null) {
            throw new ModelException("No credentials to sign the identity token with");
        }
        if (cpr == null || holderOfKey == null || audience == null || notBefore == null || notOnOrAfter == null || issuer == null) {
            throw new ModelException("An identity token needs a CPR number, holder-of-key, audience, validity period and issuer");
        }
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
        Element assertion = (Element) document.appendChild(document.createElementNS(SAML, "saml:Assertion"));
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("IssueInstant", XmlUtil.toXMLTimeStamp(new Date(), true));
        assertion.setAttribute("Version", "2.0");
        add(assertion, SAML, "saml:Issuer", issuer);

        Element subject = add(assertion, SAML, "saml:Subject", null);
        Element nameID = add(subject, SAML, "saml:NameID", subjectNameID != null ? subjectNameID : cpr);
        if (subjectNameIDFormat != null) {
            nameID.setAttribute("Format", subjectNameIDFormat);
        }
        Element confirmation = add(subject, SAML, "saml:SubjectConfirmation", null);
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key");
        Element confirmationData = add(confirmation, SAML, "saml:SubjectConfirmationData", null);
        if (recipientURL != null) {
            confirmationData.setAttribute("Recipient", recipientURL);
        }
        if (deliveryNotOnOrAfter != null) {
            confirmationData.setAttribute("NotOnOrAfter", XmlUtil.toXMLTimeStamp(deliveryNotOnOrAfter, true));
        }
        try {
            add(add(add(confirmationData, DS, "ds:KeyInfo", null), DS, "ds:X509Data", null), DS, "ds:X509Certificate",
                    Base64.getEncoder().encodeToString(holderOfKey.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new ModelException("Unreadable holder-of-key certificate", e);
        }

        Element conditions = add(assertion, SAML, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", XmlUtil.toXMLTimeStamp(notBefore, true));
        conditions.setAttribute("NotOnOrAfter", XmlUtil.toXMLTimeStamp(notOnOrAfter, true));
        add(add(conditions, SAML, "saml:AudienceRestriction", null), SAML, "saml:Audience", audience);

        Element statement = add(assertion, SAML, "saml:AttributeStatement", null);
        attribute(statement, "dk:gov:saml:attribute:SpecVer", "DK-SAML-2.0");
        attribute(statement, "dk:gov:saml:attribute:AssuranceLevel", "3");
        attribute(statement, CitizenIdentityToken.ATTRIBUTE_CPR, cpr);
        attribute(statement, IdentityToken.ATTRIBUTE_IT_SYSTEM_NAME, itSystemName);
        attribute(statement, IdentityToken.ATTRIBUTE_PRIVILEGES, privileges == null ? null : base64(privileges.build()));
        attribute(statement, IdentityToken.ATTRIBUTE_SUBJECT_RELATIONS, subjectRelations == null ? null : base64(subjectRelations.build()));
        attribute(statement, CitizenIdentityToken.ATTRIBUTE_BLURRING_INSTRUCTIONS, blurringInstructions == null ? null : base64(blurringInstructions.build()));

        XmlSignatures.signEnveloped(assertion, "ID", subject, credentials.getPrivateKey(), credentials.getCertificate());
        return new CitizenIdentityToken(assertion, false);
    }

    private static String base64(Document document) {
        return Base64.getEncoder().encodeToString(XmlUtil.node2String(document, false, false).getBytes(StandardCharsets.UTF_8));
    }

    private static void attribute(Element statement, String name, String value) {
        if (value != null) {
            Element attribute = add(statement, SAML, "saml:Attribute", null);
            attribute.setAttribute("Name", name);
            add(attribute, SAML, "saml:AttributeValue", value);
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
