/*
 * Stand-in for the test library's flow of an organisation: DGWS requests carrying the system ID
 * card (VOCES, level 3) the identity provider issues, when the flow is made, for the service
 * consumer's system and certificate on behalf of the organisation.
 */
package dk.nsp.test.idp.flow;

import dk.nsp.seal.security.SignAndValidate;
import dk.nsp.test.idp.model.OrganizationIdentity;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.pki.CertificateInfo;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.EmptyCredentialVault;

import java.util.Properties;

public class OrganizationIdentityFlow extends IdentityFlow {

    private final IDCard systemIDCard;
    private final SOSIFactory sosiFactory;

    public OrganizationIdentityFlow(OrganizationIdentity organization) {
        Properties properties = SignAndValidate.setupCryptoProviderForJVM();
        this.sosiFactory = new SOSIFactory(new SOSITestFederation(properties), new EmptyCredentialVault(), properties);
        String system = new CertificateInfo(organization.getServiceConsumer().getCredentialVault().getSystemCredentialPair().getCertificate()).toString();
        this.systemIDCard = issueIDCard(organization.getIdentityProvider(), AuthenticationLevel.VOCES_TRUSTED_SYSTEM, system,
                new CareProvider("medcom:cvrnumber", organization.getOrganization().getIdentifier(), organization.getOrganization().getName()),
                organization.getServiceConsumer().getName(), null);
    }

    @Override
    public String build(String soapAction, String body, String... headers) {
        return dgwsRequest(sosiFactory, systemIDCard, body, headers);
    }
}
