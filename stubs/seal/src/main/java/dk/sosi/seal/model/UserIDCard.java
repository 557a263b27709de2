/*
 * Stand-in for SEAL's UserIDCard: an ID card issued to a person working in an IT system of a care
 * provider.
 */
package dk.sosi.seal.model;

import java.util.Date;

import org.w3c.dom.Element;

public class UserIDCard extends SystemIDCard {

    private final UserInfo userInfo;

    public UserIDCard(String version, String idCardID, AuthenticationLevel authenticationLevel, String alternativeIdentifier,
                      String issuer, Date createdDate, Date expiryDate, Element assertion, SystemInfo systemInfo, UserInfo userInfo) {
        super(version, idCardID, authenticationLevel, alternativeIdentifier, issuer, createdDate, expiryDate, assertion, systemInfo);
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
