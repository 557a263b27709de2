/*
 * Supplies the current user's SEAL UserIDCard, taking it from the session's UserContext when it is
 * cached there and otherwise pulling it out of the OIOSAML user assertion. getIDCard takes the
 * DiscoveryEPR attribute and checks its name format. It parses the attribute value as XML, walks a
 * fixed chain of nested elements down to the inner SAML assertion, and hands that element to
 * IDCardModelBuilder. A newly extracted card is stored back in the session, and failures surface
 * as an unauthorized ProblemDetailsException.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import dk.itst.oiosaml.sp.UserAssertion;
import dk.itst.oiosaml.sp.UserAssertionHolder;
import dk.itst.oiosaml.sp.UserAttribute;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RestEasySessionContext;
import dk.lansabex.nsp.maternity.facade.common.model.UserContext;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.lansabex.nsp.maternity.facade.common.util.Session;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.model.constants.LibertyDiscoveryTags;
import dk.sosi.seal.model.constants.LibertySecurityTags;
import dk.sosi.seal.model.constants.SAMLTags;
import dk.sosi.seal.model.constants.WSATags;
import dk.sosi.seal.modelbuilders.IDCardModelBuilder;

import java.io.IOException;
import java.io.StringReader;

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

public class IDCardService {

  private final Logger LOGGER = Logger.getLogger(IDCardService.class);

  /**
   * Namespace and local name of each element to descend through, in order: WS-Addressing metadata,
   * Liberty discovery security context, Liberty security token, and then the SAML assertion that
   * holds the ID card.
   */
  private static final String[][] XML_PATH_TO_SAML_ASSERTION = {
      { "http://www.w3.org/2005/08/addressing", WSATags.metadata.getTagName() },
      { "urn:liberty:disco:2006-08", LibertyDiscoveryTags.securityContext.getTagName() },
      { "urn:liberty:security:2006-08", LibertySecurityTags.token.getTagName() },
      { "urn:oasis:names:tc:SAML:2.0:assertion", SAMLTags.ASSERTION }
  };

  /**
   * Without a UserContext the card is still extracted and returned but never stored, so each such
   * call parses the assertion again. Exceptions from extraction or from saving the session become
   * unauthorized ProblemDetailsExceptions, and so does a missing or wrongly formatted attribute.
   */
  public UserIDCard getIDCard() {
    UserContext userContext = RestEasySessionContext.getUserContextFromSession();
    if (userContext == null || userContext.getUserIDCard() == null) {
      UserAssertion userAssertion = UserAssertionHolder.get();
      UserAttribute disco = getDiscoUserAttribute(userAssertion);
      if (assertionHasEmbeddedIDCard(disco)) {
        try {
          UserIDCard IDCard = getIdCardFromUserAssertion(disco);
          if (userContext != null) {
            userContext.setUserIDCard(IDCard);
            // Persists the updated context so the next request on this session returns at the
            // first check.
            Session.saveUserContext(RestEasySessionContext.get(), userContext);
          }
          return IDCard;
        } catch (Exception e) {
          String errorMessage = "Something went wrong when extracting IDCard from assertion";
          throw createProblemDetailsException(e, errorMessage);
        }
      } else {
        String errorMessage = "No embedded IDCard in Assertion";
        throw createProblemDetailsException(null, errorMessage);
      }

    }
    return userContext.getUserIDCard();
  }

  /**
   * Logs the cause, which is null in the missing-attribute case, and builds an unauthorized
   * exception whose details carry a fixed title, the given message as detail and the debug text
   * from the logging helper.
   */
  private ProblemDetailsException createProblemDetailsException(Exception e, String errorMessage) {
    String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, errorMessage);

    ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.unAuthorized(e);
    problemDetailsException.getDetails().title("Error in SAMLAssertion").detail(errorMessage).debugging(debugMessage);

    return problemDetailsException;
  }

  public UserIDCard getIdCardFromUserAssertion(UserAttribute attribute) throws ParserConfigurationException, IOException, SAXException {
    LOGGER.debug("Extracting IDCard from SAML assertion");
    Document document = getDocumentFromAttribute(attribute);
    Element idCardElm = getXmlElementDescendant(document.getDocumentElement());
    return (UserIDCard) new IDCardModelBuilder().buildModel(idCardElm);
  }

  /**
   * Namespace awareness is required because the path walk matches elements by namespace URI and
   * local name.
   */
  private Document getDocumentFromAttribute(UserAttribute attribute) throws ParserConfigurationException, SAXException, IOException {
    String attributeValue = attribute.getValue();
    InputSource inputSource = new InputSource(new StringReader(attributeValue));
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware(true);
    // No DTDs, so no external entities can be resolved
    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    return documentBuilder.parse(inputSource);
  }

  public UserAttribute getDiscoUserAttribute(UserAssertion ua) {
    UserAttribute attribute = ua.getAttribute("urn:liberty:disco:2006-08:DiscoveryEPR");
    if (attribute == null) {
      LOGGER.debug("No embedded IDCard in SAML assertion");
      return null;
    }
    return attribute;
  }

  /**
   * Only the exact SAML 2.0 URI name format counts as an embedded card. A null attribute, a null
   * format or any other format yields false.
   */
  private boolean assertionHasEmbeddedIDCard(final UserAttribute attribute) {
    if (attribute == null) {
      return false;
    }
    if (!"urn:oasis:names:tc:SAML:2.0:attrname-format:uri".equals(attribute.getFormat())) {
      LOGGER.debug("Attribute of name urn:liberty:disco:2006-08:DiscoveryEPR is not an embedded idcard - NameFormat mismatch (was + " +
          attribute.getFormat() +
          ", expected " +
          "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
      return false;
    }
    return true;
  }

  /**
   * getElementsByTagNameNS searches all descendants, not only direct children, and each step takes
   * the first match in document order. The method returns null after an error log as soon as a
   * step finds nothing or finds a non-element node. Otherwise it returns the element matched by
   * the last step.
   */
  private Element getXmlElementDescendant(Element elm) {
    for (String[] qName : XML_PATH_TO_SAML_ASSERTION) {
      NodeList nodeList = elm.getElementsByTagNameNS(qName[0], qName[1]);
      if (nodeList == null || nodeList.getLength() == 0) {
        LOGGER.error("Path element not found: {" + qName[0] + "}" + qName[1]);
        return null;
      }
      Node child = nodeList.item(0);
      if (!(child instanceof Element)) {
        LOGGER.error("Path component {" + qName[0] + "}" + qName[1] + " is not an element; node=" + child);
        return null;
      }
      elm = (Element) nodeList.item(0);
    }
    return elm;
  }

}
