/*
 * Obtains the caller's SOSI user ID card, first from the HTTP session supplied by
 * RestEasySessionContext and otherwise from the SAML assertion held in UserAssertionHolder.
 * Extraction reads the DiscoveryEPR attribute, checks its name format, parses its value as
 * namespace-aware XML, then walks a fixed chain of four qualified names down to the embedded
 * assertion, which IDCardModelBuilder turns into a card. The extracted result is written back
 * under the session attribute SESSION_ID_CARD, so later calls in the same session can skip the
 * parsing.
 */
package dk.lansabex.nsp.maternity.data.client.utils;

import dk.itst.oiosaml.sp.UserAssertion;
import dk.itst.oiosaml.sp.UserAssertionHolder;
import dk.itst.oiosaml.sp.UserAttribute;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RestEasySessionContext;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.constants.LibertyDiscoveryTags;
import dk.sosi.seal.model.constants.LibertySecurityTags;
import dk.sosi.seal.model.constants.SAMLTags;
import dk.sosi.seal.model.constants.WSATags;
import dk.sosi.seal.modelbuilders.IDCardModelBuilder;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOSIUtil {
    private static final Logger log = Logger.getLogger(SOSIUtil.class);

    /**
     * Each row is {namespace URI, local name}, and the order matters: each lookup searches only
     * beneath the element found by the previous row, so the last row yields the SAML Assertion
     * element.
     */
    private static final String[][] XML_PATH_TO_SAML_ASSERTION = {
        {"http://www.w3.org/2005/08/addressing",    WSATags.metadata.getTagName()},
        {"urn:liberty:disco:2006-08",               LibertyDiscoveryTags.securityContext.getTagName()},
        {"urn:liberty:security:2006-08",            LibertySecurityTags.token.getTagName()},
        {"urn:oasis:names:tc:SAML:2.0:assertion",   SAMLTags.ASSERTION},
    };

    /**
     * The session is checked before the assertion. On a miss the result, which can be null when no
     * embedded card exists, is saved anyway. Storing null through setAttribute clears the
     * attribute, so the next call parses the assertion again.
     */
    public static UserIDCard getIDCard() throws IOException, SAXException, ParserConfigurationException {
        UserIDCard userIDCard = getIDCardFromSession();

        if (userIDCard != null) {
            return userIDCard;
        }

        UserAssertion ua = UserAssertionHolder.get();

        userIDCard = getIdCardFromUserAssertion(ua);

        saveIDCardToSession(userIDCard);

        return userIDCard;
    }

    /**
     * Gets the idcard from the current session.
     * @return - the idcard.
     */
    private static UserIDCard getIDCardFromSession() {
        HttpSession session = RestEasySessionContext.get();

        // Yields null when the attribute has never been set in this session.
        UserIDCard idCard = (UserIDCard)session.getAttribute("SESSION_ID_CARD");
        return idCard;
    }

    /**
     * Saves the given idCard in HttpSession attribute called SESSION_ID_CARD.
     *
     * @param idCard an IDCard to store in the session.
     */
    private static void saveIDCardToSession(IDCard idCard) {
        HttpSession session = RestEasySessionContext.get();

        session.setAttribute("SESSION_ID_CARD", idCard);
    }

    /**
     * Returns null when the DiscoveryEPR attribute is absent or its name format is not the URI
     * format. XML parse failures are not caught here and propagate to the caller as exceptions.
     */
    public static UserIDCard getIdCardFromUserAssertion(UserAssertion ua) throws ParserConfigurationException, IOException, SAXException {
        UserAttribute attribute = getDiscoUserAttribute(ua);

        if (attribute == null) {
            return null;
        }

        if (!assertionHasEmbeddedIDCard(attribute)) {
            return null;
        }

        // Extract the idcard from the XML assertion attribute:
        log.debug("Extracting IDCard from SAML assertion");

        Document doc = getDocumentFromAttribute(attribute);
        // The walk starts at the document root, and getElementsByTagNameNS searches all
        // descendants, so each path element may sit at any depth below the previous one.
        Element idCardElm = getXmlElementDescendant(doc.getDocumentElement());
        return (UserIDCard)new IDCardModelBuilder().buildModel(idCardElm);
    }

    private static Document getDocumentFromAttribute(UserAttribute attribute) throws ParserConfigurationException, SAXException, IOException {
        String attributeValue = attribute.getValue();

        InputSource is = new InputSource(new StringReader(attributeValue));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The path lookups match on namespace URI, which parsed elements only carry when the
        // factory is namespace-aware.
        dbf.setNamespaceAware(true); // to allow use of QNames
        // Reject DTDs and external entities in the attribute XML
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(is);
    }

    private static UserAttribute getDiscoUserAttribute(UserAssertion ua) {
        // Check if the assertion has the embedded idcard attribute:
        UserAttribute attribute = ua.getAttribute( "urn:liberty:disco:2006-08:DiscoveryEPR" );
        if (attribute == null) {
            log.debug("No embedded idcard in SAML assertion");
            return null;
        }

        return attribute;
    }

    private static boolean assertionHasEmbeddedIDCard(UserAttribute attribute) {
        // The constant is on the left, so a null format compares as false instead of throwing.
        if (!"urn:oasis:names:tc:SAML:2.0:attrname-format:uri".equals(attribute.getFormat())) {
            log.debug("Attribute of name urn:liberty:disco:2006-08:DiscoveryEPR is not an embedded idcard - NameFormat mismatch (was + " + attribute.getFormat() + ", expected " + "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
            return false;
        }

        return true;
    }

    /**
     * Example: from an Envelope root, this takes the first addressing Metadata descendant, then
     * the first SecurityContext inside it, then the Token, then the Assertion. Only item 0 is used
     * at each step. Any step with no match logs an error and returns null.
     */
    private static Element getXmlElementDescendant(Element elm) {
        for ( String[] qName : XML_PATH_TO_SAML_ASSERTION ) {
            NodeList nodes = elm.getElementsByTagNameNS(qName[0], qName[1]);
            if (nodes == null || nodes.getLength() == 0) {
                log.error("Path element not found: {" + qName[0] + "}" + qName[1]);
                return null;
            }
            Node node = nodes.item( 0 );
            if (!(node instanceof Element)) {
                log.error("Path component {" + qName[0] + "}" + qName[1] + " is not an element; node=" + node);
                return null;
            }
            elm = (Element) nodes.item( 0 );
        }

        return elm;
    }
}
