package dk.lansabex.nsp.maternity.facade.common.model;

import dk.sosi.seal.model.UserIDCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the facade keeps about the signed-in health professional in the HTTP session: the ID card
 * once it has been read from the login assertion, the name and organisation details used as the
 * author of documents, and the roles (authorization and education) the user may act in.
 */
public class UserContext implements Serializable {

  private static final long serialVersionUID = 1L;

  private UserIDCard userIDCard;
  private String commonName;
  private String surName;
  private String organizationName;
  private String postalAddress;
  private String email;
  private List<UserAuthorization> eligibleRoles = new ArrayList<>();

  public UserIDCard getUserIDCard() {
    return userIDCard;
  }

  public void setUserIDCard(UserIDCard userIDCard) {
    this.userIDCard = userIDCard;
  }

  public String getCommonName() {
    return commonName;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }

  public String getSurName() {
    return surName;
  }

  public void setSurName(String surName) {
    this.surName = surName;
  }

  public String getOrganizationName() {
    return organizationName;
  }

  public void setOrganizationName(String organizationName) {
    this.organizationName = organizationName;
  }

  public String getPostalAddress() {
    return postalAddress;
  }

  public void setPostalAddress(String postalAddress) {
    this.postalAddress = postalAddress;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public List<UserAuthorization> getEligibleRoles() {
    return eligibleRoles;
  }

  public void setEligibleRoles(List<UserAuthorization> eligibleRoles) {
    this.eligibleRoles = eligibleRoles;
  }

  @Override
  public String toString() {
    return "UserContext{commonName=" + commonName + ", organizationName=" + organizationName + ", roles=" + eligibleRoles.size()
        + ", idCard=" + (userIDCard != null) + "}";
  }
}
