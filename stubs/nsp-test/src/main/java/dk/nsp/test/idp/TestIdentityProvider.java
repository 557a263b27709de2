/*
 * Helper of this stand-in (not a member of the library it stands for): the parties behind the
 * named test identities. The test identity provider and the test service consumer use the
 * credentials the local certificate authority issues to them (LocalCertificateAuthority).
 */
package dk.nsp.test.idp;

import dk.nsp.test.idp.model.Citizen;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.nsp.test.idp.model.IdentityProvider;
import dk.nsp.test.idp.model.SecurityTokenService;
import dk.nsp.test.idp.model.ServiceConsumer;
import dk.nsp.test.idp.model.ServiceProvider;
import dk.nsp.test.idp.vault.LocalCertificateAuthority;
import dk.nsp.test.idp.vault.RemoteCredentialVault;
import dk.sosi.seal.vault.CredentialVault;

public final class TestIdentityProvider {

    public static final String NAME = "https://idp.test.nsp.localhost";
    public static final String SERVICE_CONSUMER_NAME = "NSP Test Service Consumer";

    private TestIdentityProvider() {
    }

    public static IdentityProvider identityProvider() {
        return new IdentityProvider(NAME, NAME, vault(LocalCertificateAuthority.instance().identityProviderKeystore().toUri()));
    }

    public static ServiceConsumer serviceConsumer() {
        CredentialVault vault = vault(LocalCertificateAuthority.instance().serviceConsumerKeystore().toUri());
        return new ServiceConsumer() {
            @Override
            public CredentialVault getCredentialVault() {
                return vault;
            }

            @Override
            public String getName() {
                return SERVICE_CONSUMER_NAME;
            }
        };
    }

    /** Tokens are issued by the identity provider itself, so no STS is called. */
    public static SecurityTokenService securityTokenService() {
        return new SecurityTokenService(null);
    }

    static CitizenIdentity citizenIdentity(Citizen citizen, String audience) {
        return new CitizenIdentity(citizen, serviceConsumer(), identityProvider(), securityTokenService(), new ServiceProvider(audience));
    }

    private static CredentialVault vault(java.net.URI keystore) {
        return new RemoteCredentialVault(keystore, LocalCertificateAuthority.PASSWORD.toCharArray(), true);
    }
}
