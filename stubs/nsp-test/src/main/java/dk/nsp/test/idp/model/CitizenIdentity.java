/*
 * Stand-in for the test library's CitizenIdentity: a citizen using a service consumer's system,
 * verified by an identity provider, whose identity token is issued for one service provider.
 */
package dk.nsp.test.idp.model;

public class CitizenIdentity {

    private final Citizen citizen;
    private final ServiceConsumer serviceConsumer;
    private final IdentityProvider identityProvider;
    private final SecurityTokenService securityTokenService;
    private final ServiceProvider serviceProvider;

    public CitizenIdentity(Citizen citizen, ServiceConsumer serviceConsumer, IdentityProvider identityProvider,
                           SecurityTokenService securityTokenService, ServiceProvider serviceProvider) {
        this.citizen = citizen;
        this.serviceConsumer = serviceConsumer;
        this.identityProvider = identityProvider;
        this.securityTokenService = securityTokenService;
        this.serviceProvider = serviceProvider;
    }

    public Citizen getCitizen() {
        return citizen;
    }

    public ServiceConsumer getServiceConsumer() {
        return serviceConsumer;
    }

    public IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    public SecurityTokenService getSecurityTokenService() {
        return securityTokenService;
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }
}
