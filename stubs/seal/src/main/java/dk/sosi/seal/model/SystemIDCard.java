/*
 * Stand-in for SEAL's SystemIDCard: an ID card issued to an IT system of a care provider.
 */
package dk.sosi.seal.model;

import java.util.Date;

import org.w3c.dom.Element;

public class SystemIDCard extends IDCard {

    private final SystemInfo systemInfo;

    public SystemIDCard(String version, String idCardID, AuthenticationLevel authenticationLevel, String alternativeIdentifier,
                        String issuer, Date createdDate, Date expiryDate, Element assertion, SystemInfo systemInfo) {
        super(version, idCardID, authenticationLevel, alternativeIdentifier, issuer, createdDate, expiryDate, assertion);
        this.systemInfo = systemInfo;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }
}
