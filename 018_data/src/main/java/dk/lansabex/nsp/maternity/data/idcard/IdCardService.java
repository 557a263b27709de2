/*
 * Pulls an embedded ID card out of an OIOSAML user assertion. getIdCardFromAssertion reads the
 * DiscoveryEPR attribute and requires the URI name format. It parses the attribute value as
 * namespace-aware XML and hands the root to getDescendant, which walks the fixed path to the SAML
 * Assertion element. IDCardModelBuilder then turns that element into a UserIDCard. A missing
 * attribute, a wrong name format or a parse error yields null.
 */
package dk.lansabex.nsp.maternity.data.idcard;

import dk.itst.oiosaml.sp.UserAssertion;
import dk.itst.oiosaml.sp.UserAttribute;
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

public class IdCardService {
  private static final Logger LOGGER = Logger.getLogger(IdCardService.class);

  /**
   * Each row is a namespace URI and a local name, applied in order, each step searched inside the
   * previous match.
   */
  private static final String[][] XML_PATH_TO_SAML_ASSERTION = {
      { "http://www.w3.org/2005/08/addressing", WSATags.metadata.getTagName() },
      { "urn:liberty:disco:2006-08", LibertyDiscoveryTags.securityContext.getTagName() },
      { "urn:liberty:security:2006-08", LibertySecurityTags.token.getTagName() },
      { "urn:oasis:names:tc:SAML:2.0:assertion", SAMLTags.ASSERTION } };

  public static UserIDCard getIdCardFromAssertion(UserAssertion ua) {
    UserAttribute attribute = ua.getAttribute("urn:liberty:disco:2006-08:DiscoveryEPR");
    if (attribute == null) {
      LOGGER.debug("No embedded idcard in SAML assertion");
      return null;
    }
    // The constant goes on the left so a null format counts as a mismatch instead of throwing.
    if (!"urn:oasis:names:tc:SAML:2.0:attrname-format:uri".equals(attribute.getFormat())) {
      StringBuilder sb = new StringBuilder();
      sb.append("Attribute of name urn:liberty:disco:2006-08:DiscoveryEPR is not an embedded idcard");
      sb.append(" - NameFormat mismatch (was + ").append(attribute.getFormat());
      sb.append(", expected ").append("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
      LOGGER.debug(sb.toString());
      return null;
    }
    LOGGER.debug("Extracting idcard from SAML assertion");
    final String attributeValue = attribute.getValue();
    InputSource inputSource = new InputSource(new StringReader(attributeValue));
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, the namespace lookups in getDescendant would match nothing.
    documentBuilderFactory.setNamespaceAware(true);
    DocumentBuilder documentBuilder;
    try {
      // The attribute value comes from the assertion; refuse DTDs and external entities
      documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      documentBuilderFactory.setXIncludeAware(false);
      documentBuilderFactory.setExpandEntityReferences(false);
      documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(inputSource);
      // The search starts at the root element, so the four path steps are all looked up beneath
      // it.
      Element idCardElm = getDescendant(document.getDocumentElement());
      return (UserIDCard) new IDCardModelBuilder().buildModel(idCardElm);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LOGGER.error("Error parsing embedded idcard", e);
      return null;
    }
  }

  /**
   * getElementsByTagNameNS searches every depth in document order, so each step keeps the first
   * match even if it is not a direct child. For example, Metadata is found anywhere under the
   * root, then Assertion anywhere under Token.
   */
  public static Element getDescendant(Element elm) {
    for (String[] qName : XML_PATH_TO_SAML_ASSERTION) {
      NodeList nodeList = elm.getElementsByTagNameNS(qName[0], qName[1]);
      // Any missing step aborts the walk with null.
      if (nodeList == null || nodeList.getLength() == 0) {
        LOGGER.error("Path element not found: {" + qName[0] + "}" + qName[1]);
        return null;
      } else {
        final Node child = nodeList.item(0);
        if (!(child instanceof  Element)) {
          LOGGER.error("Path component {" + qName[0] + "}" + qName[1] + " is not an element; node=" + child);
          return null;
        }
        elm = (Element) nodeList.item(0);
      }
    }
    // After all four steps succeed, this is the Assertion element.
    return elm;
  }
}
