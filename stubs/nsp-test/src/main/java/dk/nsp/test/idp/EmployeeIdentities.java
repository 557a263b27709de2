/*
 * Stand-in for the test library's EmployeeIdentities: the named test health professionals, whose
 * ID cards the test identity provider issues.
 */
package dk.nsp.test.idp;

import dk.nsp.test.idp.model.EmployeeIdentity;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.UserInfo;

public final class EmployeeIdentities {

    private EmployeeIdentities() {
    }

    /** Doctor Charles Babbage (CPR 0611809735) of the care provider CVR 30808460. */
    public static EmployeeIdentity lægeCharlesBabbage() {
        return new EmployeeIdentity(new UserInfo("0611809735", "Charles", "Babbage", "charles@babbage.example", "Læge", "7170", "CB7Y1"),
                new CareProvider("medcom:cvrnumber", "30808460", "NSP test"), "NSP test system", TestIdentityProvider.identityProvider());
    }
}
