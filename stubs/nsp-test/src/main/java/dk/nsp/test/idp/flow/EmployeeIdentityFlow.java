/*
 * Stand-in for the test library's EmployeeIdentityFlow: a health professional's DGWS requests,
 * carrying the user ID card (MOCES, level 4) the identity provider issues when the flow is made.
 */
package dk.nsp.test.idp.flow;

import dk.nsp.seal.security.SignAndValidate;
import dk.nsp.test.idp.model.EmployeeIdentity;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.UserIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.EmptyCredentialVault;

import java.util.Properties;

public class EmployeeIdentityFlow extends IdentityFlow {

    private final UserIDCard userIDCard;
    private final SOSIFactory sosiFactory;

    public EmployeeIdentityFlow(EmployeeIdentity employee) {
        Properties properties = SignAndValidate.setupCryptoProviderForJVM();
        this.sosiFactory = new SOSIFactory(new SOSITestFederation(properties), new EmptyCredentialVault(), properties);
        this.userIDCard = (UserIDCard) issueIDCard(employee.getIdentityProvider(), AuthenticationLevel.MOCES_TRUSTED_USER, null,
                employee.getCareProvider(), employee.getITSystemName(), employee.getUser());
    }

    @Override
    public String build(String soapAction, String body, String... headers) {
        return dgwsRequest(sosiFactory, userIDCard, body, headers);
    }
}
