/*
 * Pulls a SOSI user ID card out of an OIOSAML user assertion. The public entry point looks up the
 * discovery attribute and checks its name format. It then parses the attribute's string value as
 * namespace-aware XML with doctype declarations refused, and walks a fixed chain of qualified
 * element names down to the nested SAML assertion. The seal model builder turns that element into
 * a UserIDCard. A missing attribute or a wrong format yields null, while parser errors propagate
 * as exceptions.
 */
package dk.lansabex.nsp.maternity.data.utils;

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

public class SOSIUtil {

  private static final Logger log = Logger.getLogger(SOSIUtil.class);
  
  /**
   * Each row is {namespace URI, local name}, and row order matters because each step searches only
   * beneath the element found by the previous one.
   */
  private static final String[][] XML_PATH_TO_SAML_ASSERTION = new String[][] {
    { "http://www.w3.org/2005/08/addressing", WSATags.metadata.getTagName() },
    { "urn:liberty:disco:2006-08", LibertyDiscoveryTags.securityContext.getTagName() },
    { "urn:liberty:security:2006-08", LibertySecurityTags.token.getTagName() },
    { "urn:oasis:names:tc:SAML:2.0:assertion", SAMLTags.ASSERTION }         
  };
  
  public static UserIDCard getIdCardFromUserAssertion(UserAssertion ua) throws ParserConfigurationException, IOException, SAXException {
    UserAttribute attr = getDiscoUserAttribute(ua);
    if(attr == null) {
      return null;
    }
    if(!assertionHasEmbeddedIDCard(attr)) {
      return null;
    }
    
    log.debug("Extracting IDCard from SAML assertion");
    final String attrValue = attr.getValue();
    InputSource is = new InputSource(new StringReader(attrValue));
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed because getElementsByTagNameNS matches on namespace URI plus
    // local name, which a non-namespace-aware DOM does not record.
    documentBuilderFactory.setNamespaceAware(true);
    // no DTDs or external entities in the embedded ID card
    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    documentBuilderFactory.setExpandEntityReferences(false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

    Document doc = documentBuilder.parse(is);
    // The search starts at the root, but getElementsByTagNameNS looks only at descendants, so the
    // root element itself can never satisfy the first path step.
    Element idCardElm = SOSIUtil.getXmlElementDescendant(doc.getDocumentElement());
    return (UserIDCard) new IDCardModelBuilder().buildModel(idCardElm);
  }
  
  private static boolean assertionHasEmbeddedIDCard(UserAttribute attr) {
    // Only the exact URI name format passes, and a null format also fails because equals is called
    // on the constant.
    if(!"urn:oasis:names:tc:SAML:2.0:attrname-format:uri".equals(attr.getFormat())) {
      log.debug("Attribute of name urn:liberty:disco:2006-08:DiscoveryEPR is not an embedded idcard - NameFormat mismatch (was + " + attr.getFormat() + ", expected " + "urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
      return false;
    }
    return true;
  }
  
  private static UserAttribute getDiscoUserAttribute(UserAssertion ua) {
    UserAttribute attr = ua.getAttribute("urn:liberty:disco:2006-08:DiscoveryEPR");
    if(attr == null) {
      log.debug("No embedded idcard in SAML assertion");
      return null;
    }
    return attr;
  }
  
  private static Element getXmlElementDescendant(Element elm) {

    // traverse down through elms
    for(String[] qName : XML_PATH_TO_SAML_ASSERTION) {

      // Matches come back in document order at any depth, so item(0) is the first match anywhere
      // below elm, not necessarily a direct child.
      NodeList nodeList = elm.getElementsByTagNameNS(qName[0],qName[1]);

      if(nodeList==null || nodeList.getLength()==0) {
        // The walk stops at the first missing step and returns null without trying the later ones.
        log.error("Path element not found: {" + qName[0] + "}" + qName[1]);
        return null;
      }
      
      final Node child = nodeList.item(0);
      if(!(child instanceof Element)) {
        log.error("Path component {" + qName[0] + "}" + qName[1] + " is not an element; node=" + child);
        return null;
      }
      
      elm = (Element) nodeList.item(0);
    }
    return elm;
  }
}
