/*
 * Stand-in for the test library's EmployeeIdentity: a health professional working in an IT system
 * of a care provider, to whom the identity provider issues a DGWS user ID card (MOCES level).
 */
package dk.nsp.test.idp.model;

import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.UserInfo;

public class EmployeeIdentity {

    private final UserInfo user;
    private final CareProvider careProvider;
    private final String itSystemName;
    private final IdentityProvider identityProvider;

    public EmployeeIdentity(UserInfo user, CareProvider careProvider, String itSystemName, IdentityProvider identityProvider) {
        this.user = user;
        this.careProvider = careProvider;
        this.itSystemName = itSystemName;
        this.identityProvider = identityProvider;
    }

    public UserInfo getUser() {
        return user;
    }

    public CareProvider getCareProvider() {
        return careProvider;
    }

    public String getITSystemName() {
        return itSystemName;
    }

    public IdentityProvider getIdentityProvider() {
        return identityProvider;
    }
}
