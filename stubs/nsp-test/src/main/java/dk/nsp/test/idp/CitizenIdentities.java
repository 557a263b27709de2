/*
 * Stand-in for the test library's CitizenIdentities: the named test citizens, using the test
 * service consumer's system, whose identity tokens the test identity provider issues for the given
 * audience.
 */
package dk.nsp.test.idp;

import dk.nsp.test.idp.model.Citizen;
import dk.nsp.test.idp.model.CitizenIdentity;

public final class CitizenIdentities {

    private CitizenIdentities() {
    }

    public static CitizenIdentity charlesBabbage(String audience) {
        return TestIdentityProvider.citizenIdentity(new Citizen("0611809735", null, null), audience);
    }

    public static CitizenIdentity graceHopper(String audience) {
        return TestIdentityProvider.citizenIdentity(new Citizen("0411809250", null, null), audience);
    }
}
