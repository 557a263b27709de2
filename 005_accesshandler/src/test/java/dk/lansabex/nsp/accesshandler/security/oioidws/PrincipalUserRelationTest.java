/*
 * Tests how the SOAP security protocol handler fills the principal and acting users of an NSP
 * security context from OIO-IDWS requests for four cases: no relation, parental custody,
 * guardianship and power of attorney. Each test builds a signed SOAP message for a test citizen
 * identity with NspSoapClient and stores its bytes in the input field. It then runs the handler,
 * which reads those bytes through a mocked servlet request whose input stream delegates to input.
 * The handler is built around an exchange carrying the shared securityContext, so assertions read
 * the resulting ticket, users, relations and age straight from that object.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.nsp.test.idp.builder.Builders;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.nsp.test.idp.vault.RemoteCredentialVault;
import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.NspSoapSecurityProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.NspUnitTestFederation;
import dk.lansabex.nsp.accesshandler.security.SecurityProtocol;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.lansabex.nsp.security.SecurityContext;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Month;
import java.time.Period;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

public class PrincipalUserRelationTest {
	/**
	 * Built fresh before each test around an exchange whose SECURITY_ENTRY attachment is
	 * securityContext, so every test starts from an empty context.
	 */
	private NspSoapSecurityProtocolHandler handler;
	/**
	 * Assigned by each test only after the SOAP message exists, which is after setup has already
	 * built the mocks; InputStreamWrapper reads it at read time, so it must be set before
	 * handleRequestSecurityProtocol is called.
	 */
	private InputStream input;
	private NspServletRequest nspServletRequest;
	/**
	 * The same instance that is attached to the exchange; the tests never get it back from the
	 * handler and inspect this field directly after the handler runs.
	 */
	private NspSecurityContext securityContext;
	
	@BeforeEach
	public void setupAccessHandler() throws Exception {
		// ### Setup a NSP Security context
		NspUnitTestFederation.setTestFederationOverride();

		// ### Prepare the security protocol handler

		HttpServerExchange httpServerExchange = new HttpServerExchange(null);
		securityContext = new NspSecurityContext();
		// The protocol is set before the context is attached, so the exchange the handler receives
		// already names OIO_IDWS; every test in this class runs under that protocol only.
		securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);

		// Attached before the handler is constructed from the exchange, so whatever the handler
		// records under SECURITY_ENTRY is visible through the securityContext field.
		httpServerExchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);

		this.handler = new NspSoapSecurityProtocolHandler(httpServerExchange);

		// ### Prepare the servlet request input stream

		this.nspServletRequest = Mockito.mock(NspServletRequest.class);
		NspServletInputStream nspServletInputStream = Mockito.mock(NspServletInputStream.class);

		Mockito.when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
		// thenReturn evaluates its argument once, so every makeInputStream call returns the same
		// wrapper; that wrapper exists before any test has a message, which is why it reads the
		// input field lazily rather than holding a stream of its own.
		Mockito.when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());
	}
	
	@BeforeAll
	public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
		// Runs once before any test, because the identity builders below need the test identity
		// provider credentials.
		KeystoreUtils.ensureNSPTestIdentityProviderKeystoreExists();
	}

	@BeforeAll
	public static void setupInitialContextFactory() {
		// Paired with restoreInitialContextFactory so the factory change made for this class does
		// not leak into other test classes.
		TestHelper.setupInitialContextFactory();
	}
	
	@AfterAll
	public static void restoreInitialContextFactory() {
		TestHelper.restoreInitialContextFactory();
	}

	@AfterEach
	public void cleanup() {
		// Undoes the override set at the start of setupAccessHandler, keeping each test's
		// federation setting from reaching the next test.
		NspUnitTestFederation.clearTestFederationOverride();
	}
	
	@Test
	public void testNoUserRelation() throws Exception {
		CitizenIdentity grace = CitizenIdentities.graceHopper("https://minlog");
		
		// The message is built as a string and the client is closed right after; only the bytes
		// copied into input are used by the handler.
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			String soapRequestMessage = nspSoapClient.request(URI.create("http://platform.example"),"https://not.used").as(grace).build("<NotUsed/>");
			input = new ByteArrayInputStream(soapRequestMessage.getBytes(StandardCharsets.UTF_8));
		}
	
		// Pulls the SOAP message through nspServletRequest, its mocked NspServletInputStream and
		// the wrapper, which ends at the bytes in input.
		this.handler.handleRequestSecurityProtocol(nspServletRequest);
		
		Period age = Period.between(LocalDate.of(2024, Month.JUNE, 1), LocalDate.now());
		
		Assertions.assertTrue(securityContext.getTicket().isPresent());
		Assertions.assertTrue(securityContext.getTicket().get().isValid());
		// map and filter leave a present Optional only when the acting user exists and its
		// identifier equals the citizen's own identifier, so a missing user and a wrong identifier
		// both fail the same assertion.
		Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(grace.getCitizen().getIdentifier()::equals).isPresent());
		Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());
		// With no relation in the identity, no principal user may be set at all, not merely one
		// without a relation.
		Assertions.assertFalse(securityContext.getPrincipalUser().isPresent());
	}
	
	@Test
	public void testParentalCustody() throws Exception {
		CitizenIdentity graceAsParent = graceHopperParentOfMaryHopper();
		
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			String soapRequestMessage = nspSoapClient.request(URI.create("http://platform.example"),"https://not.used").as(graceAsParent).build("<NotUsed/>");
			input = new ByteArrayInputStream(soapRequestMessage.getBytes(StandardCharsets.UTF_8));
		}
	
		this.handler.handleRequestSecurityProtocol(nspServletRequest);
		
		// The expected age is the number of whole years from the fixed date to today: a run two
		// years and five months after that date gives getYears of 2, and the child's age must then
		// be 2.
		Period age = Period.between(LocalDate.of(2024, Month.JUNE, 1), LocalDate.now());
		
		Assertions.assertTrue(securityContext.getTicket().isPresent());
		Assertions.assertTrue(securityContext.getTicket().get().isValid());
		Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(graceAsParent.getCitizen().getIdentifier()::equals).isPresent());
		Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.ChildCustodyHolder::equals).isPresent());
		// The principal is the person acted for, so its identifier must match
		// getOnBehalfOfIdentifier rather than the acting citizen's own identifier.
		Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(graceAsParent.getCitizen().getOnBehalfOfIdentifier()::equals).isPresent());
		Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Child::equals).isPresent());
		Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
		// orElseThrow gives a clear failure message if no age was set, although the assertion
		// above already requires one.
		Assertions.assertEquals(age.getYears(), securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).orElseThrow(() -> new AssertionError("No age on child")).intValue());
	}
	
	@Test
	public void testGuardianCustody() throws Exception {
		CitizenIdentity graceAsGuardian = graceHopperGuardianOfWalterHopper();
		
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			String soapRequestMessage = nspSoapClient.request(URI.create("http://platform.example"),"https://not.used").as(graceAsGuardian).build("<NotUsed/>");
			input = new ByteArrayInputStream(soapRequestMessage.getBytes(StandardCharsets.UTF_8));
		}
	
		this.handler.handleRequestSecurityProtocol(nspServletRequest);
		
		Assertions.assertTrue(securityContext.getTicket().isPresent());
		Assertions.assertTrue(securityContext.getTicket().get().isValid());
		Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(graceAsGuardian.getCitizen().getIdentifier()::equals).isPresent());
		Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Guardian::equals).isPresent());
		Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(graceAsGuardian.getCitizen().getOnBehalfOfIdentifier()::equals).isPresent());
		Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Ward::equals).isPresent());
		// Unlike parental custody, a guardianship relation must leave the principal user without
		// an age.
		Assertions.assertFalse(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
	}
	
	@Test
	public void testPowerOfAttorney() throws Exception {
		CitizenIdentity graceOnBehalfOfAlan = graceHopperOnBehalfOfAlanTuring();
		
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			String soapRequestMessage = nspSoapClient.request(URI.create("http://platform.example"),"https://not.used").as(graceOnBehalfOfAlan).build("<NotUsed/>");
			input = new ByteArrayInputStream(soapRequestMessage.getBytes(StandardCharsets.UTF_8));
		}
	
		this.handler.handleRequestSecurityProtocol(nspServletRequest);
		
		Assertions.assertTrue(securityContext.getTicket().isPresent());
		Assertions.assertTrue(securityContext.getTicket().get().isValid());
		Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(graceOnBehalfOfAlan.getCitizen().getIdentifier()::equals).isPresent());
		Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.ProxyHolder::equals).isPresent());
		Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(graceOnBehalfOfAlan.getCitizen().getOnBehalfOfIdentifier()::equals).isPresent());
		// For power of attorney the acting user is the ProxyHolder and the principal takes the
		// Principal relation; as with guardianship, no age may be set.
		Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Principal::equals).isPresent());
		Assertions.assertFalse(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
	}
	
	/**
	 * Builds an identity for citizen 0411809250 with a parent relation to 0106249180, signed by
	 * the test service consumer and test identity provider credentials. Its service provider
	 * audience matches the one passed to graceHopper in testNoUserRelation.
	 */
	private static CitizenIdentity graceHopperParentOfMaryHopper() {
		return Builders
				.citizenIdentity()
				.representing(Builders.citizen().identifiedBy("0411809250").parentOf("0106249180"))
				.usedBy(
						Builders
						.serviceConsumer().named("Service Consumer Test")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testServiceConsumerKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.verifiedBy(
						Builders
						.identityProvider()
						.named("https://idp.test.platform.example")
						.withAudience("https://bootstrap.sts.platform.example/")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testIdentityProviderKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.using(
						Builders
						.securityTokenService()
						.at(URI.create("https://test1.ekstern-test.platform.example:8443/sts/services/Bst2Idws"))
				)
				.consumedBy(
						Builders
						.serviceProvider()
						.withAudience("https://minlog")
				)
				.build();
	}
	
	/**
	 * Matches graceHopperParentOfMaryHopper except that the citizen is made guardianOf 0106603863
	 * instead of parentOf, which the handler must report as Guardian and Ward.
	 */
	private static CitizenIdentity graceHopperGuardianOfWalterHopper() {
		return Builders
				.citizenIdentity()
				.representing(Builders.citizen().identifiedBy("0411809250").guardianOf("0106603863"))
				.usedBy(
						Builders
						.serviceConsumer().named("Service Consumer Test")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testServiceConsumerKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.verifiedBy(
						Builders
						.identityProvider()
						.named("https://idp.test.platform.example")
						.withAudience("https://bootstrap.sts.platform.example/")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testIdentityProviderKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.using(
						Builders
						.securityTokenService()
						.at(URI.create("https://test1.ekstern-test.platform.example:8443/sts/services/Bst2Idws"))
				)
				.consumedBy(
						Builders
						.serviceProvider()
						.withAudience("https://minlog")
				)
				.build();
	}
	
	/**
	 * Matches the other builders except that the citizen uses actingOnBehalfOf 0511804817, which
	 * the handler must report as ProxyHolder and Principal.
	 */
	private static CitizenIdentity graceHopperOnBehalfOfAlanTuring() {
		return Builders
				.citizenIdentity()
				.representing(Builders.citizen().identifiedBy("0411809250").actingOnBehalfOf("0511804817"))
				.usedBy(
						Builders
						.serviceConsumer().named("Service Consumer Test")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testServiceConsumerKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.verifiedBy(
						Builders
						.identityProvider()
						.named("https://idp.test.platform.example")
						.withAudience("https://bootstrap.sts.platform.example/")
						.identifiedBy(
								new RemoteCredentialVault(
										URI.create(KeystoreUtils.testIdentityProviderKeystoreUrl()),
										KeystoreUtils.PASSWORD.toCharArray(),
										true
								)
						)
				)
				.using(
						Builders
						.securityTokenService()
						.at(URI.create("https://test1.ekstern-test.platform.example:8443/sts/services/Bst2Idws"))
				)
				.consumedBy(
						Builders
						.serviceProvider()
						.withAudience("https://minlog")
				)
				.build();
	}
	
	/**
	 * An inner (non-static) class, so it can reach the enclosing test's current input field at
	 * each call instead of copying a stream when it is created.
	 */
	private class InputStreamWrapper extends InputStream {

        @Override
        public int read() throws IOException {
            // Only the single-byte read is overridden, so bulk reads go through InputStream's
            // default loop over this method; the ByteArrayInputStream returns -1 once the message
            // is used up.
            return PrincipalUserRelationTest.this.input.read();

        }
        
        @Override
        public void close() throws IOException {
        	// Closing the wrapper closes the current input; each test assigns a new stream, so
        	// this does not affect later tests.
        	PrincipalUserRelationTest.this.input.close();
        }

    }

}
