package dk.lansabex.nsp.maternity.facade.common.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The namespace is given explicitly because package-info makes the SAML assertion namespace the
 * default for this package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserAuthorizationType", namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0", propOrder = {"authorizationCode", "educationCode", "educationType"})
@XmlRootElement(name = "UserAuthorization", namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0")
public class UserAuthorization {

  // All three elements are required, and propOrder fixes their order in the output. Passing null
  // to a setter omits the element, so the result would not match the schema.
  @XmlElement(name = "AuthorizationCode", required = true)
  protected String authorizationCode;
  @XmlElement(name = "EducationCode", required = true)
  protected String educationCode;
  @XmlElement(name = "EducationType", required = true)
  protected String educationType;

  /**
   * Gets the value of the authorizationCode property.
   */
  public String getAuthorizationCode() {
    return authorizationCode;
  }

  /**
   * Sets the value of the authorizationCode property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setAuthorizationCode(String value) {
    this.authorizationCode = value;
  }

  /**
   * Gets the value of the educationCode property.
   */
  public String getEducationCode() {
    return educationCode;
  }

  /**
   * Sets the value of the educationCode property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setEducationCode(String value) {
    this.educationCode = value;
  }

  /**
   * Gets the value of the educationType property.
   */
  public String getEducationType() {
    return educationType;
  }

  /**
   * Sets the value of the educationType property.
   *
   * @param value allowed object is
   *              {@link String }
   */
  public void setEducationType(String value) {
    this.educationType = value;
  }

}
