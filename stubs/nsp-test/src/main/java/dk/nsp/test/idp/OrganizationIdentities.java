/*
 * Stand-in for the test library's OrganizationIdentities: the named test organisations, calling
 * through the test service consumer's system.
 */
package dk.nsp.test.idp;

import dk.nsp.test.idp.model.IdentityProvider;
import dk.nsp.test.idp.model.Organization;
import dk.nsp.test.idp.model.OrganizationIdentity;
import dk.nsp.test.idp.model.SecurityTokenService;
import dk.nsp.test.idp.model.ServiceConsumer;
import dk.nsp.test.idp.model.ServiceProvider;

/**
 * Builds the Jalrovel organisation identity from the test provider's identity provider, service
 * consumer and STS, with a service provider of null audience.
 */
public final class OrganizationIdentities {

    private OrganizationIdentities() {
    }

    public static OrganizationIdentity jalrovel() {
        Organization organization = new Organization("25450442", "Jalrovel");
        return new OrganizationIdentity() {
            @Override
            public IdentityProvider getIdentityProvider() {
                return TestIdentityProvider.identityProvider();
            }

            @Override
            public Organization getOrganization() {
                return organization;
            }

            @Override
            public ServiceConsumer getServiceConsumer() {
                return TestIdentityProvider.serviceConsumer();
            }

            @Override
            public ServiceProvider getServiceProvider() {
                return new ServiceProvider(null);
            }

            @Override
            public SecurityTokenService getSecurityTokenService() {
                return TestIdentityProvider.securityTokenService();
            }
        };
    }
}
