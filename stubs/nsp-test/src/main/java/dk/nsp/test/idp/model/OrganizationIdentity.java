/*
 * Stand-in for the test library's OrganizationIdentity: an organisation calling services through
 * a service consumer's system, to which the identity provider issues a DGWS system ID card.
 */
package dk.nsp.test.idp.model;

public interface OrganizationIdentity {

    IdentityProvider getIdentityProvider();

    Organization getOrganization();

    ServiceConsumer getServiceConsumer();

    ServiceProvider getServiceProvider();

    SecurityTokenService getSecurityTokenService();
}
