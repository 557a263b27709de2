package dk.lansabex.nsp.maternity.facade.common.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the dk.lansabex.nsp.maternity.facade.common.model package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

  private final static QName _AttributeValue_QNAME = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
  /**
   * The three user authorization profile elements share one namespace, which differs from the SAML
   * assertion namespace that package-info sets as the default.
   */
  private final static QName _AuthorizationCode_QNAME = new QName("urn:dk:healthcare:saml:user_authorization_profile:1.0", "AuthorizationCode");
  private final static QName _EducationCode_QNAME = new QName("urn:dk:healthcare:saml:user_authorization_profile:1.0", "EducationCode");
  private final static QName _EducationType_QNAME = new QName("urn:dk:healthcare:saml:user_authorization_profile:1.0", "EducationType");

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: dk.lansabex.nsp.maternity.facade.common.model
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link Assertion }
   */
  public Assertion createAssertion() {
    // Creating objects directly with new gives the same result; the registry exists so that JAXB
    // can find these element declarations.
    return new Assertion();
  }

  /**
   * Create an instance of {@link AttributeStatement }
   */
  public AttributeStatement createAttributeStatement() {
    return new AttributeStatement();
  }

  /**
   * Create an instance of {@link Attribute }
   */
  public Attribute createAttribute() {
    return new Attribute();
  }

  /**
   * Create an instance of {@link UserAuthorizationList }
   */
  public UserAuthorizationList createUserAuthorizationList() {
    return new UserAuthorizationList();
  }

  /**
   * Create an instance of {@link UserAuthorization }
   */
  public UserAuthorization createUserAuthorization() {
    return new UserAuthorization();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
   */
  @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:assertion", name = "AttributeValue")
  public JAXBElement<String> createAttributeValue(String value) {
    // The null scope marks these as global elements. The value may be null, which JAXB writes as
    // an empty or nil element.
    return new JAXBElement<String>(_AttributeValue_QNAME, String.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
   */
  @XmlElementDecl(namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0", name = "AuthorizationCode")
  public JAXBElement<String> createAuthorizationCode(String value) {
    return new JAXBElement<String>(_AuthorizationCode_QNAME, String.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
   */
  @XmlElementDecl(namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0", name = "EducationCode")
  public JAXBElement<String> createEducationCode(String value) {
    return new JAXBElement<String>(_EducationCode_QNAME, String.class, null, value);
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
   */
  @XmlElementDecl(namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0", name = "EducationType")
  public JAXBElement<String> createEducationType(String value) {
    return new JAXBElement<String>(_EducationType_QNAME, String.class, null, value);
  }

}
