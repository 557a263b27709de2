/*
 * Checks that NspSoapSecurityProtocolHandler, given an OIO-IDWS SOAP request built for a test
 * citizen, fills the NspSecurityContext with a valid ticket, sets the citizen as acting user, and
 * attaches blurring instructions that match what was registered beforehand with the remote
 * registration and lookup services. A test can first call registerBlurring, which creates a
 * blurring and polls until the lookup service reflects it. It then builds a signed envelope with
 * NspSoapClient, stores its bytes in the shared input field and runs the handler. The handler
 * reads the body through the mocked servlet stream, whose InputStreamWrapper delegates to that
 * field, so input must be assigned before handleRequestSecurityProtocol is called. The test
 * federation override is set before each test and cleared after it, while the keystore and initial
 * context factory are prepared once for the class.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.nsp.test.idp.OrganizationIdentities;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.nsp.test.idp.model.IdentityProvider;
import dk.nsp.test.idp.model.Organization;
import dk.nsp.test.idp.model.OrganizationIdentity;
import dk.nsp.test.idp.model.SecurityTokenService;
import dk.nsp.test.idp.model.ServiceConsumer;
import dk.nsp.test.idp.model.ServiceProvider;
import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.NspSoapSecurityProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.NspUnitTestFederation;
import dk.lansabex.nsp.accesshandler.security.SecurityProtocol;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.lansabex.nsp.security.SecurityContext;
import dk.lansabex.nsp.security.SecurityContext.Organisation;
import dk.lansabex.nsp.security.SecurityContext.User.Credentials.BlurringInstructions;
import dk.sosi.seal.vault.CredentialVault;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class BlurringInstructionsTest {
    private NspSoapSecurityProtocolHandler handler;
    /**
     * Holds the request body for the current test and is read lazily by InputStreamWrapper at read
     * time, so reassigning it changes what the handler sees.
     */
    private InputStream input;
    private NspServletRequest nspServletRequest;
    private NspSecurityContext securityContext;
    private CitizenIdentity citizenWithBlurring;
    private CitizenIdentity citizenWithoutBlurring;
    private OrganizationIdentity organization;
    private String cpr;
    private String cvr;

    @BeforeEach
    public void setupAccessHandler() throws Exception {
        NspUnitTestFederation.setTestFederationOverride();
        // The exchange is never used for I/O here; it only carries the security context attachment
        // that the handler looks up.
        HttpServerExchange exchange = new HttpServerExchange(null);
        securityContext = new NspSecurityContext();
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        // The test keeps its own reference to this context, so it can inspect the ticket, user and
        // credentials the handler writes into it.
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);
        handler = new NspSoapSecurityProtocolHandler(exchange);
        nspServletRequest = Mockito.mock(NspServletRequest.class);
        NspServletInputStream nspServletInputStream = Mockito.mock(NspServletInputStream.class);
        Mockito.when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
        // Each makeInputStream call returns a fresh wrapper, but every wrapper reads the same
        // input field, whatever it holds at that moment.
        Mockito.when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());
    }

    @BeforeEach
    public void setupIdentities() throws Exception {
        // Both identities are the same citizen issued for different audiences. The tests show that
        // only the first yields blurring instructions, and testNoBlurringConfigured relies on both
        // sharing the identifier taken from the first.
        citizenWithBlurring = CitizenIdentities.charlesBabbage("https://minlog");
        citizenWithoutBlurring = CitizenIdentities.charlesBabbage("http://audience/clear");
        organization = OrganizationIdentities.jalrovel();
        cpr = citizenWithBlurring.getCitizen().getIdentifier();
        cvr = organization.getOrganization().getIdentifier();
    }

    @BeforeAll
    public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
        KeystoreUtils.ensureNSPTestIdentityProviderKeystoreExists();
    }

    @BeforeAll
    public static void setupInitialContextFactory() {
        TestHelper.setupInitialContextFactory();
    }

    @AfterAll
    public static void restoreInitialContextFactory() {
        TestHelper.restoreInitialContextFactory();
    }

    @AfterEach
    public void cleanup() {
        NspUnitTestFederation.clearTestFederationOverride();
    }

    @Test
    public void testNoActiveBlurring() throws Exception {
        // Starts from a pool with no active buffers, so a buffer leaked earlier in the run fails
        // here rather than being blamed on this test.
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // Before request, register blurring
        registerBlurring(organization, cpr, OffsetDateTime.now().minus(1, ChronoUnit.HOURS));

        // After request, check that blurring is returned
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            // Only the built envelope string is used; the client is closed before the handler
            // runs, so nothing is sent to these URIs.
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "https://not.used").as(citizenWithBlurring).build("<NotUsed/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        // The handler pulls the body from the mocked stream, validates the token and populates
        // securityContext as a side effect.
        handler.handleRequestSecurityProtocol(nspServletRequest);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(cpr::equals).isPresent());
        // Even with only an expired blurring, instructions are still present with a non-empty salt
        // and an organisation set; only the registering CVR must be absent, giving a count of 0.
        Optional<BlurringInstructions> emptyBlurringInstructions = securityContext.getActingUser()
                .flatMap(SecurityContext.User::getCredentials)
                .flatMap(SecurityContext.User.Credentials::getBlurringInstructions);
        Assertions.assertTrue(emptyBlurringInstructions.isPresent());
        Assertions.assertTrue(emptyBlurringInstructions.map(BlurringInstructions::getSalt).isPresent());
        Assertions.assertTrue(emptyBlurringInstructions.map(BlurringInstructions::getSalt).get() != null);
        Assertions.assertFalse(emptyBlurringInstructions.map(BlurringInstructions::getSalt).get().isEmpty());
        Assertions.assertTrue(emptyBlurringInstructions.map(BlurringInstructions::getBlurredOrganisations).isPresent());
        Assertions.assertTrue(emptyBlurringInstructions.map(BlurringInstructions::getBlurredOrganisations).get() != null);
        Assertions.assertEquals(0, emptyBlurringInstructions.map(BlurringInstructions::getBlurredOrganisations).orElse(Collections.emptySet()).stream()
                .filter(o -> o.getIdentifierFormat().equals(SecurityContext.Organisation.OrganisationIdentifierFormat.CVR))
                .map(Organisation::getIdentifier)
                .filter(cvr::equals)
                .count()
        );
    }

    @Test
    public void testActiveBlurring() throws Exception {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // Before request, register blurring
        registerBlurring(organization, cpr, OffsetDateTime.now().plus(1, ChronoUnit.HOURS));

        // After request, check that blurring is returned
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "https://not.used").as(citizenWithBlurring).build("<NotUsed/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        handler.handleRequestSecurityProtocol(nspServletRequest);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(cpr::equals).isPresent());
        Optional<BlurringInstructions> blurringInstructions = securityContext.getActingUser()
                .flatMap(SecurityContext.User::getCredentials)
                .flatMap(SecurityContext.User.Credentials::getBlurringInstructions);
        Assertions.assertTrue(blurringInstructions.isPresent());
        Assertions.assertTrue(blurringInstructions.map(BlurringInstructions::getSalt).isPresent());
        Assertions.assertTrue(blurringInstructions.map(BlurringInstructions::getSalt).get() != null);
        Assertions.assertFalse(blurringInstructions.map(BlurringInstructions::getSalt).get().isEmpty());
        Assertions.assertTrue(blurringInstructions.map(BlurringInstructions::getBlurredOrganisations).isPresent());
        Assertions.assertTrue(blurringInstructions.map(BlurringInstructions::getBlurredOrganisations).get() != null);
        // Exactly one CVR-format organisation equal to the registering organisation's identifier
        // must appear; other registered organisations are ignored by the filter.
        Assertions.assertEquals(1, blurringInstructions.map(BlurringInstructions::getBlurredOrganisations).orElse(Collections.emptySet()).stream()
                .filter(o -> o.getIdentifierFormat().equals(SecurityContext.Organisation.OrganisationIdentifierFormat.CVR))
                .map(Organisation::getIdentifier)
                .filter(cvr::equals)
                .count()
        );

        // Ensure that all buffers were released
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testNoBlurringConfigured() throws Exception {
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "https://not.used").as(citizenWithoutBlurring).build("<NotUsed/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        handler.handleRequestSecurityProtocol(nspServletRequest);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(cpr::equals).isPresent());
        Optional<BlurringInstructions> blurringInstructions = securityContext.getActingUser()
                .flatMap(SecurityContext.User::getCredentials)
                .flatMap(SecurityContext.User.Credentials::getBlurringInstructions);
        // With this audience no instructions object exists at all. This differs from the expired
        // case, where instructions exist but omit the CVR.
        Assertions.assertFalse(blurringInstructions.isPresent());
    }

    /**
     * Registers a blurring of the citizen against the given organisation, then polls the lookup
     * service until its answer matches validTo. An expired validTo expects the CVR absent, a
     * future one expects it present.
     */
    private static void registerBlurring(OrganizationIdentity organizationIdentity, String cpr, OffsetDateTime validTo) throws Exception {
        // Presents the organisation under another service consumer name while keeping its
        // organisation, credential vault, provider and token service.
        OrganizationIdentity wrappedOrganizationIdentity = new OrganizationIdentityWrapper(organizationIdentity, "DRG");

        // Register blurring
        URI createBlurringEndpoint = URI.create("https://test1-cnsp.ekstern-test.nspop.dk:8443/idsas-registration/20230601/registration");
        String createBlurringAction = "http://jalrovel.dk/identitetssloering/2023/06/01/#CreateBlurring";
        StringBuilder createBlurringRequest = new StringBuilder();
        // The XML is built by plain concatenation, so cpr and the formatted date are inserted
        // without escaping.
        createBlurringRequest.append("<CreateBlurringRequest xmlns=\"http://jalrovel.dk/identitetssloering/2023/06/01/\"><patientId><id>");
        createBlurringRequest.append(cpr);
        createBlurringRequest.append("</id><classification>CPR</classification></patientId><endDateTime>");
        // ISO_OFFSET_DATE_TIME writes the date-time with its offset, such as +01:00, keeping the
        // instant unambiguous for the service.
        createBlurringRequest.append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(validTo));
        createBlurringRequest.append("</endDateTime></CreateBlurringRequest>");

        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build();
             NspSoapClient.NspSoapResponse response = nspSoapClient.request(createBlurringEndpoint, createBlurringAction).as(wrappedOrganizationIdentity).execute(createBlurringRequest.toString())) {
            // A SOAP fault from creation fails the test at once, before any polling.
            Assertions.assertFalse(response.isFault());
        }

        // Verify propagation
        URI lookupBlurringEndpoint = URI.create("https://test1.ekstern-test.nspop.dk:8443/idsas-lookup/20230601/lookup");
        String lookupBlurringAction = "http://jalrovel.dk/identitetssloering/2023/06/01/#GetBlurredOrganisations";
        StringBuilder lookupBlurringRequest = new StringBuilder();
        lookupBlurringRequest.append("<GetBlurredOrganisationsRequest xmlns=\"http://jalrovel.dk/identitetssloering/2023/06/01/\"><patientId><id>");
        lookupBlurringRequest.append(cpr);
        lookupBlurringRequest.append("</id><classification>CPR</classification></patientId></GetBlurredOrganisationsRequest>");

        // Captured once, so the expectation chosen at each attempt stays the same even if validTo
        // passes during the polling.
        OffsetDateTime now = OffsetDateTime.now();
        boolean blurringReplicatedToNsp = false;
        for (int i = 0; i < 10; i++) {
            try (NspSoapClient nspSoapClient = NspSoapClient.builder().build();
                 NspSoapClient.NspSoapResponse response = nspSoapClient.request(lookupBlurringEndpoint, lookupBlurringAction).as(wrappedOrganizationIdentity).execute(lookupBlurringRequest.toString())) {
                Assertions.assertFalse(response.isFault());
                // Searches the whole response text for the CVR digits rather than parsing the XML,
                // so any occurrence of that string counts as a match.
                boolean cvrInResponse = IOUtils.toString(response.getResponse(), StandardCharsets.UTF_8).contains(organizationIdentity.getOrganization().getIdentifier());
                // A future validTo means replication is complete once the CVR appears. A past one
                // means it is complete once the CVR is gone.
                if (validTo.isAfter(now)) {
                    blurringReplicatedToNsp = cvrInResponse;
                } else {
                    blurringReplicatedToNsp = !cvrInResponse;
                }
            }
            if (blurringReplicatedToNsp) {
                break;
            } else {
                System.out.println("Waiting for NSP replication from Backend to Frontend (Sleeping for " + 500 * i + "ms. " + (i + 1) + "/10)");
                // The pause grows linearly as 500 times i milliseconds: 0, 500, 1000 and so on up
                // to 4500, which adds up to at most 22500 ms over the ten attempts.
                Thread.sleep(500 * i);
            }
        }

        // Fails when no attempt saw the expected state; the Danish message says the blurring was
        // not replicated within the time window.
        Assertions.assertTrue(blurringReplicatedToNsp,
                "Sløringen blev ikke replikeret til dNSP/cNSP indenfor tidsrammen");
    }

    /**
     * Only the single-byte read is overridden, so bulk reads fall back to InputStream's default
     * byte-by-byte loop over the current input.
     */
    private class InputStreamWrapper extends InputStream {
        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public void close() throws IOException {
            // Closes whatever stream the field currently refers to, which is the body of the
            // running test.
            input.close();
        }
    }

    /**
     * Wraps an OrganizationIdentity with a different service consumer name
     */
    private static class OrganizationIdentityWrapper implements OrganizationIdentity {

        /**
         * The wrapped identity; every member except the service consumer name is delegated to it.
         */
        private final OrganizationIdentity organizationIdentity;
        private final String serviceConsumerName;

        public OrganizationIdentityWrapper(OrganizationIdentity organizationIdentity, String serviceConsumerName) {
            this.organizationIdentity = organizationIdentity;
            this.serviceConsumerName = serviceConsumerName;
        }

        @Override
        public IdentityProvider getIdentityProvider() {
            return organizationIdentity.getIdentityProvider();
        }

        @Override
        public Organization getOrganization() {
            return organizationIdentity.getOrganization();
        }

        @Override
        public ServiceConsumer getServiceConsumer() {
            // Returns a new anonymous consumer on every call, with only the name replaced. The
            // credential vault is fetched from the wrapped consumer each time it is requested.
            return new ServiceConsumer() {
                public String getName() {
                    return serviceConsumerName;
                }

                @Override
                public CredentialVault getCredentialVault() {
                    return organizationIdentity.getServiceConsumer().getCredentialVault();
                }
            };
        }

        @Override
        public ServiceProvider getServiceProvider() {
            return organizationIdentity.getServiceProvider();
        }

        @Override
        public SecurityTokenService getSecurityTokenService() {
            return organizationIdentity.getSecurityTokenService();
        }
    }
}
