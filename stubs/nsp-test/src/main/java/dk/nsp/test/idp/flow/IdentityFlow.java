/*
 * Stand-in for the test library's identity flows: what a request is sent as. A flow is made when
 * the identity is chosen, and the identity provider then issues its ID card or identity token;
 * build wraps a SOAP body (and extra SOAP headers) in a request that carries it.
 */
package dk.nsp.test.idp.flow;

import dk.nsp.test.idp.model.IdentityProvider;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.UserInfo;
import dk.sosi.seal.modelbuilders.IDCardModelBuilder;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.xml.IDCardAssertions;
import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class IdentityFlow {

    /** How long an issued ID card is valid. */
    static final long ID_CARD_VALIDITY_MS = 24L * 60 * 60 * 1000;
    /** How far back a card or token is valid from, allowing for clocks that differ a little. */
    static final long CLOCK_SKEW_MS = 5L * 60 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The request, as SOAP 1.1 XML text. */
    public abstract String build(String soapAction, String body, String... headers);

    /** A DGWS ID card issued now and signed by the identity provider. */
    static IDCard issueIDCard(IdentityProvider identityProvider, AuthenticationLevel level, String alternativeIdentifier,
                              CareProvider careProvider, String itSystemName, UserInfo user) {
        CredentialPair signer = identityProvider.getCredentialVault().getSystemCredentialPair();
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        long now = System.currentTimeMillis();
        Element assertion = IDCardAssertions.create(Base64.getEncoder().encodeToString(id), level, identityProvider.getName(),
                new Date(now - CLOCK_SKEW_MS), new Date(now + ID_CARD_VALIDITY_MS), alternativeIdentifier, careProvider, itSystemName, user);
        XmlSignatures.signEnveloped(assertion, "id", null, signer.getPrivateKey(), signer.getCertificate());
        return new IDCardModelBuilder().buildModel(assertion);
    }

    /** A DGWS request carrying the ID card, in a new flow. */
    static String dgwsRequest(SOSIFactory sosiFactory, IDCard idCard, String body, String... headers) {
        Request request = sosiFactory.createNewRequest(false, UUID.randomUUID().toString());
        request.setIDCard(idCard);
        for (String header : headers) {
            request.addNonSOSIHeader(parse(header));
        }
        request.setBody(parse(body));
        return XmlUtil.node2String(request.serialize2DOMDocument(), false, true);
    }

    static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new ModelException("Not XML: " + xml, e);
        }
    }
}
