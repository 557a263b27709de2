package dk.lansabex.nsp.maternity.facade.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The list type and its elements use the user authorization profile namespace, not the package
 * default.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserAuthorizationListType", namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0", propOrder = {"userAuthorizations"})
@XmlRootElement(name = "UserAuthorizationList", namespace = "urn:dk:healthcare:saml:user_authorization_profile:1.0")
public class UserAuthorizationList {

  // Each entry is written as a repeated UserAuthorization element with no wrapper element. An
  // empty list writes no elements.
  @XmlElement(name = "UserAuthorization")
  protected List<UserAuthorization> userAuthorizations;

  /**
   * Gets the value of the userAuthorizations property.
   * <p>
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is no add method for the userAuthorizations property.
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getUserAuthorizations().add(newItem);
   * </pre>
   * <p>
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link UserAuthorization }
   */
  public List<UserAuthorization> getUserAuthorizations() {
    // The list is created on first access, so callers can add to it without a null check.
    if (userAuthorizations == null) {
      userAuthorizations = new ArrayList<>();
    }
    return this.userAuthorizations;
  }

}
