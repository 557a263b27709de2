/*
 * Stand-in for the test library's CitizenIdentityFlow: a citizen's OIO-IDWS requests. When the
 * flow is made, the identity provider issues an identity token (valid for an hour) for the service
 * provider's audience, with the service consumer's certificate as holder-of-key, and with the
 * citizen's relation to the person acted for: custody of a child (with the child's age from the
 * CPR number), guardianship of a ward, or power of attorney (a procuration privilege). Requests
 * are signed with the service consumer's credentials.
 */
package dk.nsp.test.idp.flow;

import dk.nsp.seal.security.SignAndValidate;
import dk.nsp.test.idp.model.Citizen;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.model.BasicPrivilegesDOMBuilder;
import dk.sosi.seal.model.CitizenIdentityTokenBuilder;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.SubjectRelations11DomBuilder;
import dk.sosi.seal.model.SubjectRelations11Impl;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.xml.XmlUtil;

import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CitizenIdentityFlow extends IdentityFlow {

    public static final String PROCURATION_SCOPE = "urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:";
    public static final String PROCURATION_PRIVILEGE = "urn:dk:healthcare:saml:privilege:actThroughProcuration";

    private static final String SOAP = LibertyRequestDOMEnhancer.SOAP;
    private static final long TOKEN_VALIDITY_MS = 60L * 60 * 1000;

    private final IdentityToken identityToken;
    private final OIOIDWSFactory oioidwsFactory;

    public CitizenIdentityFlow(CitizenIdentity identity) {
        this.oioidwsFactory = new OIOIDWSFactory(new SOSITestFederation(SignAndValidate.setupCryptoProviderForJVM()),
                identity.getServiceConsumer().getCredentialVault());
        Citizen citizen = identity.getCitizen();
        String audience = identity.getServiceProvider().getAudience();
        long now = System.currentTimeMillis();
        CitizenIdentityTokenBuilder builder = new OIOSAMLFactory().createCitizenIdentityTokenBuilder()
                .setSubjectNameID("urn:uuid:" + UUID.nameUUIDFromBytes(citizen.getIdentifier().getBytes()))
                .setSubjectNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")
                .setCprNumberAttribute(citizen.getIdentifier())
                .setITSystemName(identity.getServiceConsumer().getName())
                .setRecipientURL(audience)
                .setAudienceRestriction(audience)
                .setHolderOfKeyCertificate(identity.getServiceConsumer().getCredentialVault().getSystemCredentialPair().getCertificate())
                .setSigningVault(identity.getIdentityProvider().getCredentialVault());
        if (citizen.getRelation() == Citizen.Relation.PARENT || citizen.getRelation() == Citizen.Relation.GUARDIAN) {
            SubjectRelations11Impl relations = new SubjectRelations11Impl();
            relations.addVerifiedRelation(citizen.getRelation() == Citizen.Relation.PARENT
                    ? new SubjectRelations11Impl.VerifiedRelation(SubjectRelations11Impl.RelationType.PARENTAL_CUSTODY_HOLDER,
                            citizen.getOnBehalfOfIdentifier(), SubjectRelations11Impl.PersonIDType.CPR, age(citizen.getOnBehalfOfIdentifier()))
                    : new SubjectRelations11Impl.VerifiedRelation(SubjectRelations11Impl.RelationType.WARD_CUSTODY_HOLDER,
                            citizen.getOnBehalfOfIdentifier(), SubjectRelations11Impl.PersonIDType.CPR));
            builder.setSubjectRelations(new SubjectRelations11DomBuilder(relations));
        } else if (citizen.getRelation() == Citizen.Relation.POWER_OF_ATTORNEY) {
            builder.setPrivileges(new BasicPrivilegesDOMBuilder().addPrivilege(PROCURATION_SCOPE + citizen.getOnBehalfOfIdentifier(), PROCURATION_PRIVILEGE));
        }
        this.identityToken = builder
                .setNotBefore(new Date(now - CLOCK_SKEW_MS))
                .setNotOnOrAfter(new Date(now + TOKEN_VALIDITY_MS))
                .setDeliveryNotOnOrAfter(new Date(now + CLOCK_SKEW_MS))
                .setIssuer(identity.getIdentityProvider().getName())
                .build();
    }

    @Override
    public String build(String soapAction, String body, String... headers) {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
        Element envelope = (Element) document.appendChild(document.createElementNS(SOAP, "soap:Envelope"));
        Element header = (Element) envelope.appendChild(document.createElementNS(SOAP, "soap:Header"));
        for (String extra : headers) {
            header.appendChild(document.importNode(parse(extra), true));
        }
        envelope.appendChild(document.createElementNS(SOAP, "soap:Body")).appendChild(document.importNode(parse(body), true));
        LibertyRequestDOMEnhancer enhancer = oioidwsFactory.createRequestDOMEnhancer(document);
        enhancer.setIdentityToken(identityToken);
        enhancer.setWSAddressingMessageID("urn:uuid:" + UUID.randomUUID());
        enhancer.setWSAddressingAction(soapAction);
        enhancer.enhanceAndSign();
        return XmlUtil.node2String(document, false, true);
    }

    /** Whole years since the birth date a CPR number gives (ddmmyy and the century from its 7th digit). */
    static int age(String cpr) {
        int year = Integer.parseInt(cpr.substring(4, 6));
        int centuryDigit = cpr.charAt(6) - '0';
        int century = centuryDigit <= 3 ? 1900
                : centuryDigit == 4 || centuryDigit == 9 ? (year <= 36 ? 2000 : 1900)
                : (year <= 57 ? 2000 : 1800);
        LocalDate birth = LocalDate.of(century + year, Integer.parseInt(cpr.substring(2, 4)), Integer.parseInt(cpr.substring(0, 2)));
        return Period.between(birth, LocalDate.now()).getYears();
    }
}
