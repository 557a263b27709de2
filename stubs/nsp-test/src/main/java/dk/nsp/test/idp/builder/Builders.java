/*
 * Stand-in for the test library's Builders: a citizen identity put together from its parts, each
 * given as an unbuilt builder. Parts left out are the test identity provider's own (its identity
 * provider, service consumer and STS).
 */
package dk.nsp.test.idp.builder;

import dk.nsp.test.idp.TestIdentityProvider;
import dk.nsp.test.idp.model.Citizen;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.nsp.test.idp.model.IdentityProvider;
import dk.nsp.test.idp.model.SecurityTokenService;
import dk.nsp.test.idp.model.ServiceConsumer;
import dk.nsp.test.idp.model.ServiceProvider;
import dk.sosi.seal.vault.CredentialVault;

import java.net.URI;

/**
 * Each part builder only stores what its setters are given, without checks, and a repeated setter
 * call replaces the earlier value; its build passes the stored values, nulls included, to the
 * model types. CitizenIdentityBuilder.build throws IllegalStateException unless both the citizen
 * and the service provider are set. It builds each part only at that point, and fills a missing
 * consumer, identity provider or STS from TestIdentityProvider. On a CitizenBuilder, parentOf,
 * guardianOf and actingOnBehalfOf share one slot, so the last of them called wins.
 */
public final class Builders {

    private Builders() {
    }

    public static CitizenIdentityBuilder citizenIdentity() {
        return new CitizenIdentityBuilder();
    }

    public static CitizenBuilder citizen() {
        return new CitizenBuilder();
    }

    public static ServiceConsumerBuilder serviceConsumer() {
        return new ServiceConsumerBuilder();
    }

    public static IdentityProviderBuilder identityProvider() {
        return new IdentityProviderBuilder();
    }

    public static SecurityTokenServiceBuilder securityTokenService() {
        return new SecurityTokenServiceBuilder();
    }

    public static ServiceProviderBuilder serviceProvider() {
        return new ServiceProviderBuilder();
    }

    public static class CitizenIdentityBuilder {
        private CitizenBuilder citizen;
        private ServiceConsumerBuilder serviceConsumer;
        private IdentityProviderBuilder identityProvider;
        private SecurityTokenServiceBuilder securityTokenService;
        private ServiceProviderBuilder serviceProvider;

        public CitizenIdentityBuilder representing(CitizenBuilder citizen) {
            this.citizen = citizen;
            return this;
        }

        public CitizenIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer) {
            this.serviceConsumer = serviceConsumer;
            return this;
        }

        public CitizenIdentityBuilder verifiedBy(IdentityProviderBuilder identityProvider) {
            this.identityProvider = identityProvider;
            return this;
        }

        public CitizenIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService) {
            this.securityTokenService = securityTokenService;
            return this;
        }

        public CitizenIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider) {
            this.serviceProvider = serviceProvider;
            return this;
        }

        public CitizenIdentity build() {
            if (citizen == null || serviceProvider == null) {
                throw new IllegalStateException("A citizen identity needs the citizen and the service provider");
            }
            return new CitizenIdentity(citizen.build(),
                    serviceConsumer != null ? serviceConsumer.build() : TestIdentityProvider.serviceConsumer(),
                    identityProvider != null ? identityProvider.build() : TestIdentityProvider.identityProvider(),
                    securityTokenService != null ? securityTokenService.build() : TestIdentityProvider.securityTokenService(),
                    serviceProvider.build());
        }
    }

    public static class CitizenBuilder {
        private String identifier;
        private String onBehalfOf;
        private Citizen.Relation relation;

        public CitizenBuilder identifiedBy(String cpr) {
            this.identifier = cpr;
            return this;
        }

        public CitizenBuilder parentOf(String cpr) {
            return actingFor(cpr, Citizen.Relation.PARENT);
        }

        public CitizenBuilder guardianOf(String cpr) {
            return actingFor(cpr, Citizen.Relation.GUARDIAN);
        }

        public CitizenBuilder actingOnBehalfOf(String cpr) {
            return actingFor(cpr, Citizen.Relation.POWER_OF_ATTORNEY);
        }

        private CitizenBuilder actingFor(String cpr, Citizen.Relation relation) {
            this.onBehalfOf = cpr;
            this.relation = relation;
            return this;
        }

        public Citizen build() {
            return new Citizen(identifier, onBehalfOf, relation);
        }
    }

    public static class ServiceConsumerBuilder {
        private String name;
        private CredentialVault credentialVault;

        public ServiceConsumerBuilder named(String name) {
            this.name = name;
            return this;
        }

        public ServiceConsumerBuilder identifiedBy(CredentialVault credentialVault) {
            this.credentialVault = credentialVault;
            return this;
        }

        public ServiceConsumer build() {
            String builtName = name;
            CredentialVault builtVault = credentialVault;
            return new ServiceConsumer() {
                @Override
                public CredentialVault getCredentialVault() {
                    return builtVault;
                }

                @Override
                public String getName() {
                    return builtName;
                }
            };
        }
    }

    public static class IdentityProviderBuilder {
        private String name;
        private String audience;
        private CredentialVault credentialVault;

        public IdentityProviderBuilder named(String name) {
            this.name = name;
            return this;
        }

        public IdentityProviderBuilder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public IdentityProviderBuilder identifiedBy(CredentialVault credentialVault) {
            this.credentialVault = credentialVault;
            return this;
        }

        public IdentityProvider build() {
            return new IdentityProvider(name, audience, credentialVault);
        }
    }

    public static class SecurityTokenServiceBuilder {
        private URI endpoint;

        public SecurityTokenServiceBuilder at(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public SecurityTokenService build() {
            return new SecurityTokenService(endpoint);
        }
    }

    public static class ServiceProviderBuilder {
        private String audience;

        public ServiceProviderBuilder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public ServiceProvider build() {
            return new ServiceProvider(audience);
        }
    }
}
