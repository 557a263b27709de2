/*
 * Drives the REST security protocol handler with signed JWT bearer tokens and checks the security
 * context it produces. Each test builds a token with the nested JtphBuilder and puts it in the
 * Authorization header of an Undertow exchange that mockUndertow creates fresh for every test. It
 * then calls handleRequest on a mocked servlet request and reads the result back through
 * Security.getSecurityContext(). The static assert helpers check what every valid token must yield
 * (ticket, message, client) plus the acting or principal user, and each test adds its own case
 * checks. All tokens share one timestamp, NOW, so expected ticket times can be recomputed exactly.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspContentTypeDetector;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.security.NspRestSecurityProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.NspSecurityProvider;
import dk.lansabex.nsp.accesshandler.security.NspUnitTestFederation;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.lansabex.nsp.security.Security;
import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.ServerConnection;
import io.undertow.util.HeaderMap;

import jakarta.json.Json;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.sql.Date;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * Each test gets new requestHeaders, nspServletRequest and handler from mockUndertow, so headers
 * put by one test never reach another. Only NOW and the constants are shared across the whole run.
 */
public class NspRestSecurityProtocolHandlerTest
{
    /**
     * JtphBuilder.build() turns the UTF-8 bytes of this value into the HMAC signing key.
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so a shorter value would make every
     * build() throw.
     */
    private static final String SECRET = "a-string-secret-at-least-256-bits-long";
    /**
     * Sent as the kid header of every token built here; changing it changes only the header, never
     * the signing key, which always comes from SECRET.
     */
    private static final String KID = "unittest_secret";
    private static final String ISSUER = "http://issuer.platform.example/development";
    /**
     * assertTicket compares the ticket audience against the same literal, so the two must change
     * together.
     */
    private static final String AUDIENCE = "http://audience.platform.example/test";
    private static final String SYSTEM_NAME = "MyTestSystem";
    /**
     * Evaluated once when the class loads and used for both iat and exp of every token and for the
     * expected ticket times. A token built by a later test is therefore still issued one minute
     * before this instant and expires one minute after it, whatever the clock says when build
     * runs.
     */
    public static final OffsetDateTime NOW = OffsetDateTime.now();
    /**
     * The same HeaderMap object is given to the exchange as its request headers, so headers put
     * here after the handler is built are what handleRequest reads.
     */
    private HeaderMap requestHeaders;
    private NspServletRequest nspServletRequest;
    private NspRestSecurityProtocolHandler handler;

    @BeforeAll
    public static void setup()
    {
        NspUnitTestFederation.setTestFederationOverride();
    }

    @BeforeAll
    public static void setupInitialContextFactory()
    {
        // Paired with restoreInitialContextFactory in @AfterAll so the change does not outlast
        // this class.
        TestHelper.setupInitialContextFactory();
    }

    @AfterAll
    public static void restoreInitialContextFactory()
    {
        TestHelper.restoreInitialContextFactory();
    }

    @AfterAll
    public static void cleanup()
    {
        // Undoes the override set in setup, so test classes run afterwards see the normal
        // federation again.
        NspUnitTestFederation.clearTestFederationOverride();
    }

    @BeforeEach
    public void mockUndertow() throws IOException
    {
        // A bare mocked connection is enough to construct the exchange; no network I/O takes place
        // in these tests.
        var connection = Mockito.mock(ServerConnection.class);
        Mockito.when(connection.getIoThread()).thenReturn(null);
        requestHeaders = new HeaderMap();
        // The exchange keeps requestHeaders by reference and gets a fresh response map; the last
        // argument is the maximum entity size, here 0.
        var exchange = new HttpServerExchange(connection, requestHeaders, new HeaderMap(), 0L);
        // One new NspSecurityContext is both attached to the exchange and registered with
        // NspSecurityProvider, replacing whatever the previous test left there.
        var nspSecurityContext = new NspSecurityContext();
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, nspSecurityContext);
        NspSecurityProvider.setSecurityContext(nspSecurityContext);

        nspServletRequest = Mockito.mock(NspServletRequest.class);
        var nspServletInputStream = Mockito.mock(NspServletInputStream.class);
        // Stubbed so a call to getNspServletInputStream gets a non-null mock stream instead of
        // Mockito's default null.
        Mockito.when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);

        // Built once the exchange is complete; tests add headers afterwards and only then call
        // handleRequest.
        handler = new NspRestSecurityProtocolHandler(exchange);
    }

    @Test
    public void claimsMap()
    {
        var citizenUuid = UUID.randomUUID();
        var userIdentifier = "1234567890";
        var givenName = "Test";
        var familyName = "Testesen";
        var jtph = JtphBuilder.citizen(citizenUuid)
                              .userIdentifier(userIdentifier)
                              .givenName(givenName)
                              .familyName(familyName)
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);

        handler.handleRequest(nspServletRequest);

        // Captures every setAttribute call on the servlet request. Exactly three must occur, and
        // the first must store the claims map under the jtph claims key.
        var key = ArgumentCaptor.forClass(String.class);
        var claimsMap = ArgumentCaptor.forClass(Object.class);
        Mockito.verify(nspServletRequest, Mockito.times(3)).setAttribute(key.capture(), claimsMap.capture());
        Assertions.assertEquals("dk.nsp.security.jtph.claims", key.getAllValues().get(0));
        // The token carries thirteen claims: nine from builder(), the subject, and the three user
        // claims. The map must hold seven entries, so any change in which claims the handler
        // copies into it breaks this count.
        Assertions.assertEquals(7, ((Map) claimsMap.getAllValues().get(0)).size());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void noToken()
    {
        // With no Authorization header at all, the context must still hold a ticket, only an
        // invalid one, rather than being left empty.
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        Assertions.assertNotNull(securityContext);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertFalse(securityContext.getTicket().get().isValid());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void notBearerPrefix()
    {
        var jtph = JtphBuilder.citizen(UUID.randomUUID())
                              .userIdentifier("1234567890")
                              .givenName("Test")
                              .familyName("Testesen")
                              .build();
        // The token goes in without the "Bearer " prefix. Although it is correctly signed, the
        // handler must still produce an invalid ticket.
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        Assertions.assertNotNull(securityContext);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertFalse(securityContext.getTicket().get().isValid());
    }

    @Test
    public void invalidSignature()
    {
        var jtph = JtphBuilder.citizen(UUID.randomUUID())
                              .userIdentifier("1234567890")
                              .givenName("Test")
                              .familyName("Testesen")
                              .build();
        // Appending characters to a compact token changes its last segment, which is the
        // signature.
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph + "ABC");
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void twoTokens()
    {
        var jtph = JtphBuilder.citizen(UUID.randomUUID())
                              .userIdentifier("1234567890")
                              .givenName("Test")
                              .familyName("Testesen")
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        // put above replaced any existing value, while add appends a second Authorization value.
        // Even two identical valid bearer tokens must yield an invalid ticket, so the header has
        // to carry exactly one value.
        requestHeaders.add(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        Assertions.assertNotNull(securityContext);
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertFalse(securityContext.getTicket().get().isValid());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void citizen()
    {
        // A plain citizen token. None of the on-behalf-of, privilege or organisation claims are
        // added, and the context must show no principal, relation, credentials or organisation.
        var citizenUuid = UUID.randomUUID();
        var userIdentifier = "1234567890";
        var givenName = "Test";
        var familyName = "Testesen";
        var jtph = JtphBuilder.citizen(citizenUuid)
                              .userIdentifier(userIdentifier)
                              .givenName(givenName)
                              .familyName(familyName)
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        assertTicket(securityContext);
        assertMessage(securityContext);
        assertClient(securityContext);
        assertActingCitizen(securityContext, userIdentifier, givenName, familyName, citizenUuid);
        Assertions.assertFalse(securityContext.getPrincipalUser().isPresent());
        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());
        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).isPresent());
        Assertions.assertFalse(securityContext.getOrganisation().isPresent());
    }

    @SuppressWarnings({"OptionalGetWithoutIsPresent", "DataFlowIssue"})
    @Test
    public void powerOfAttorney()
    {
        // Adds a privileges claim and an OnBehalfOf claim for principalIdentifier. The acting user
        // must become ProxyHolder and the principal a citizen with the Principal relation.
        var citizenUuid = UUID.randomUUID();
        var userIdentifier = "1234567890";
        var principalIdentifier = "0987654321";
        var givenName = "Test";
        var familyName = "Testesen";
        var jtph = JtphBuilder.citizen(citizenUuid)
                              .userIdentifier(userIdentifier)
                              .givenName(givenName)
                              .familyName(familyName)
                              .powerOfAttorney(principalIdentifier, "MyTestPrivilege", "MyOtherTestPrivilege")
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        assertTicket(securityContext);
        assertMessage(securityContext);
        assertClient(securityContext);
        assertActingCitizen(securityContext, userIdentifier, givenName, familyName, citizenUuid);
        assertPrincipalCitizen(securityContext, principalIdentifier);
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());
        Assertions.assertEquals(SecurityContext.User.Relation.ProxyHolder, securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).orElse(null));
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).isPresent());
        Assertions.assertEquals(SecurityContext.User.Relation.Principal, securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).orElse(null));

        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).isPresent());
        Assertions.assertNotNull(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).map(SecurityContext.User.Credentials::getPowerOfAttorneyPrivileges).orElse(null));
        var privileges = securityContext.getActingUser()
                                        .flatMap(SecurityContext.User::getCredentials)
                                        .map(SecurityContext.User.Credentials::getPowerOfAttorneyPrivileges)
                                        .orElseGet(Collections::emptySet);
        // Two distinct privileges were passed, so a size of 2 together with a count of 1 for each
        // name shows that none was dropped, duplicated or swapped.
        Assertions.assertEquals(2, privileges.size());
        Assertions.assertEquals(1, privileges.stream().filter(privilege -> "MyTestPrivilege".equals(privilege)).count());
        Assertions.assertEquals(1, privileges.stream().filter(privilege -> "MyOtherTestPrivilege".equals(privilege)).count());
        Assertions.assertFalse(securityContext.getOrganisation().isPresent());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void parent()
    {
        var citizenUuid = UUID.randomUUID();
        var userIdentifier = "1234567890";
        var principalIdentifier = "0987654321";
        var givenName = "Test";
        var familyName = "Testesen";
        // principalIdentifier is passed both as the principal and as the first child. The
        // ChildrenInCustody claim therefore holds the text
        // ["urn:dk:healthcare:cpr:0987654321","urn:dk:healthcare:cpr:7418529630"], a JSON array
        // written as a string. The principal must come out as Child of a ChildCustodyHolder, and
        // unlike power of attorney, no credentials are set.
        var jtph = JtphBuilder.citizen(citizenUuid)
                              .userIdentifier(userIdentifier)
                              .givenName(givenName)
                              .familyName(familyName)
                              .parent(principalIdentifier, principalIdentifier, "7418529630")
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        assertTicket(securityContext);
        assertMessage(securityContext);
        assertClient(securityContext);
        assertActingCitizen(securityContext, userIdentifier, givenName, familyName, citizenUuid);
        assertPrincipalCitizen(securityContext, principalIdentifier);
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());
        Assertions.assertEquals(SecurityContext.User.Relation.ChildCustodyHolder, securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).orElse(null));
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).isPresent());
        Assertions.assertEquals(SecurityContext.User.Relation.Child, securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).orElse(null));

        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).isPresent());
        Assertions.assertFalse(securityContext.getOrganisation().isPresent());
    }

    @SuppressWarnings({"OptionalGetWithoutIsPresent", "DataFlowIssue"})
    @Test
    public void employee()
    {
        var employeeUuid = UUID.randomUUID();
        var userIdentifier = "1234567890";
        var givenName = "Test";
        var familyName = "Testesen";
        // A professional subject plus authorization and organisation claims. The acting user must
        // be a HealthcareProfessional whose credentials carry ABC123 and 7170, and the
        // organisation must come back in CVR format.
        var jtph = JtphBuilder.employee(employeeUuid)
                              .userIdentifier(userIdentifier)
                              .givenName(givenName)
                              .familyName(familyName)
                              .authorization("ABC123", "7170")
                              .organisation("12345678", "MyTestOrganisation")
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        assertTicket(securityContext);
        assertMessage(securityContext);
        assertClient(securityContext);
        assertActingEmployee(securityContext, userIdentifier, givenName, familyName, employeeUuid);
        Assertions.assertFalse(securityContext.getPrincipalUser().isPresent());
        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());

        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).isPresent());
        Assertions.assertNotNull(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).map(SecurityContext.User.Credentials::getPowerOfAttorneyPrivileges).orElse(null));
        // No privileges claim was added, so the privilege set must exist but be empty.
        // orElse(false) makes the check fail when the credentials or the set are missing, not only
        // when the set is non-empty.
        Assertions.assertTrue(securityContext.getActingUser()
                                             .flatMap(SecurityContext.User::getCredentials)
                                             .map(SecurityContext.User.Credentials::getPowerOfAttorneyPrivileges)
                                             .map(Set::isEmpty)
                                             .orElse(false));
        Assertions.assertEquals("ABC123", securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).flatMap(SecurityContext.User.Credentials::getAuthorizationCode).orElse(null));
        Assertions.assertEquals("7170", securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).flatMap(SecurityContext.User.Credentials::getEducationCode).orElse(null));

        Assertions.assertTrue(securityContext.getOrganisation().isPresent());
        Assertions.assertEquals(SecurityContext.Organisation.OrganisationIdentifierFormat.CVR, securityContext.getOrganisation().map(SecurityContext.Organisation::getIdentifierFormat).orElse(null));
        Assertions.assertEquals("12345678", securityContext.getOrganisation().map(SecurityContext.Organisation::getIdentifier).orElse(null));
        Assertions.assertEquals("MyTestOrganisation", securityContext.getOrganisation().flatMap(SecurityContext.Organisation::getName).orElse(null));
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    @Test
    public void organisation()
    {
        var organisationUuid = UUID.randomUUID();
        var organisationIdentifier = "12345678";
        var organisationName = "MyTestOrganisation";
        // A system token with only organisation claims and no user claims.
        var jtph = JtphBuilder.organisation(organisationUuid)
                              .organisation(organisationIdentifier, organisationName)
                              .build();
        requestHeaders.put(NspContentTypeDetector.AUTHORIZATION, "Bearer " + jtph);
        handler.handleRequest(nspServletRequest);

        var securityContext = Security.getSecurityContext();
        assertTicket(securityContext);
        assertMessage(securityContext);
        assertClient(securityContext);
        Assertions.assertFalse(securityContext.getPrincipalUser().isPresent());
        // These checks go through getActingUser().flatMap, so they pass both when there is no
        // acting user and when one exists without a relation or credentials.
        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).isPresent());

        Assertions.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).isPresent());

        Assertions.assertTrue(securityContext.getOrganisation().isPresent());
        Assertions.assertEquals(SecurityContext.Organisation.OrganisationIdentifierFormat.CVR, securityContext.getOrganisation().map(SecurityContext.Organisation::getIdentifierFormat).orElse(null));
        Assertions.assertEquals(organisationIdentifier, securityContext.getOrganisation().map(SecurityContext.Organisation::getIdentifier).orElse(null));
        Assertions.assertEquals(organisationName, securityContext.getOrganisation().flatMap(SecurityContext.Organisation::getName).orElse(null));
    }


    /**
     * Checks the ticket every valid token must yield: valid, in the Test federation, with the
     * builder's audience, created and validFrom equal to the iat claim, and validTo equal to exp.
     */
    private static void assertTicket(SecurityContext securityContext)
    {
        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().map(SecurityContext.Ticket::isValid).orElse(false));
        Assertions.assertEquals(SecurityContext.Ticket.Federation.Test, securityContext.getTicket().map(SecurityContext.Ticket::getFederation).orElse(null));
        Assertions.assertEquals("http://audience.platform.example/test", securityContext.getTicket().flatMap(SecurityContext.Ticket::getAudience).orElse(null));
        // JWT times are whole seconds, so NOW is truncated before the minute is subtracted. For
        // NOW at 10:15:42.731, the iat claim holds 10:14:42, and the expected value 10:15:42 minus
        // one minute is that same instant. ZonedDateTime equality also compares zones, which is
        // why the value is moved to the system default zone.
        Assertions.assertEquals(NOW.truncatedTo(ChronoUnit.SECONDS).minusMinutes(1).atZoneSameInstant(ZoneId.systemDefault()), securityContext.getTicket().flatMap(SecurityContext.Ticket::getCreated).orElse(null));
        Assertions.assertEquals(NOW.truncatedTo(ChronoUnit.SECONDS).minusMinutes(1).atZoneSameInstant(ZoneId.systemDefault()), securityContext.getTicket().flatMap(SecurityContext.Ticket::getValidFrom).orElse(null));
        Assertions.assertEquals(NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(1).atZoneSameInstant(ZoneId.systemDefault()), securityContext.getTicket().flatMap(SecurityContext.Ticket::getValidTo).orElse(null));
    }

    private static void assertMessage(SecurityContext securityContext)
    {
        // No token built here sets message identifiers. The message part must still be present,
        // but with identifier, conversation identifier and action all empty.
        Assertions.assertTrue(securityContext.getMessage().isPresent());
        Assertions.assertFalse(securityContext.getMessage().flatMap(SecurityContext.Message::getIdentifier).isPresent());
        Assertions.assertFalse(securityContext.getMessage().flatMap(SecurityContext.Message::getConversationIdentifier).isPresent());
        Assertions.assertFalse(securityContext.getMessage().flatMap(SecurityContext.Message::getAction).isPresent());
    }

    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private static void assertClient(SecurityContext securityContext)
    {
        Assertions.assertTrue(securityContext.getClient().isPresent());
        // The client name must equal SYSTEM_NAME, which builder() sends in the SystemName claim of
        // every token.
        Assertions.assertEquals(SYSTEM_NAME, securityContext.getClient().flatMap(SecurityContext.Client::getName).orElse(null));
    }

    /**
     * Shared by all citizen-subject tests. The acting user must be a Citizen with a CPR identifier
     * equal to the UserIdentifier claim, names taken from GivenName and FamilyName, and a
     * persistent unique key equal to the UUID text at the end of the subject.
     */
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private static void assertActingCitizen(SecurityContext securityContext, String userIdentifier, String givenName, String familyName, UUID citizenUuid)
    {
        Assertions.assertTrue(securityContext.getActingUser().isPresent());
        Assertions.assertEquals(SecurityContext.User.UserType.Citizen, securityContext.getActingUser().map(SecurityContext.User::getUserType).orElse(null));
        Assertions.assertEquals(SecurityContext.User.PersonIdentifierFormat.CPR, securityContext.getActingUser().map(SecurityContext.User::getIdentifierFormat).orElse(null));
        Assertions.assertEquals(userIdentifier, securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assertions.assertEquals(givenName, securityContext.getActingUser().flatMap(SecurityContext.User::getGivenName).orElse(null));
        Assertions.assertEquals(familyName, securityContext.getActingUser().flatMap(SecurityContext.User::getSurname).orElse(null));

        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
        Assertions.assertEquals(citizenUuid.toString(), securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).map(SecurityContext.PersistentUniqueKey::value).orElse(null));
    }

    /**
     * Checks only type, format and identifier, because the tokens carry no name claims for the
     * principal. Each caller checks the relation itself, since it differs between power of
     * attorney and custody.
     */
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private static void assertPrincipalCitizen(SecurityContext securityContext, String principalIdentifier)
    {
        Assertions.assertTrue(securityContext.getPrincipalUser().isPresent());
        Assertions.assertEquals(SecurityContext.User.UserType.Citizen, securityContext.getPrincipalUser().map(SecurityContext.User::getUserType).orElse(null));
        Assertions.assertEquals(SecurityContext.User.PersonIdentifierFormat.CPR, securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifierFormat).orElse(null));
        Assertions.assertEquals(principalIdentifier, securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).orElse(null));

    }

    /**
     * Same checks as assertActingCitizen, except that a professional subject must give the
     * HealthcareProfessional type; the identifier format is still CPR.
     */
    @SuppressWarnings("OptionalGetWithoutIsPresent")
    private static void assertActingEmployee(SecurityContext securityContext, String userIdentifier, String givenName, String familyName, UUID employeeUuid)
    {
        Assertions.assertTrue(securityContext.getActingUser().isPresent());
        Assertions.assertEquals(SecurityContext.User.UserType.HealthcareProfessional, securityContext.getActingUser().map(SecurityContext.User::getUserType).orElse(null));
        Assertions.assertEquals(SecurityContext.User.PersonIdentifierFormat.CPR, securityContext.getActingUser().map(SecurityContext.User::getIdentifierFormat).orElse(null));
        Assertions.assertEquals(userIdentifier, securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assertions.assertEquals(givenName, securityContext.getActingUser().flatMap(SecurityContext.User::getGivenName).orElse(null));
        Assertions.assertEquals(familyName, securityContext.getActingUser().flatMap(SecurityContext.User::getSurname).orElse(null));

        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
        Assertions.assertEquals(employeeUuid.toString(), securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).map(SecurityContext.PersistentUniqueKey::value).orElse(null));
    }

    /**
     * Wraps one jjwt JwtBuilder. The static factories start from builder() and set the subject,
     * the instance methods add claims and return this for chaining, and build() signs the token
     * and serializes it. Each factory call creates a new wrapper and so a new JwtBuilder, so
     * separate chains never share claims.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static class JtphBuilder
    {
        private final JwtBuilder builder = Jwts.builder();

        /**
         * Sets everything common to all tokens: the key id header, issuer, a random jti so no two
         * tokens share an id, the audience, iat one minute before NOW, exp one minute after, and
         * the SystemName, AuthenticationOccurred, AssuranceLevel and IssuancePolicy claims. The
         * subject is left to the factories; each and() returns from a nested builder to its
         * parent.
         */
        private static JtphBuilder builder()
        {
            var builder = new JtphBuilder();
            builder.builder.header()
                           .keyId(KID)
                           .and()
                           .claims()
                           .issuer(ISSUER)
                           .id(UUID.randomUUID().toString())
                           .audience()
                           .add(AUDIENCE)
                           .and()
                           .issuedAt(Date.from(NOW.minusMinutes(1).toInstant()))
                           .expiration(Date.from(NOW.plusMinutes(1).toInstant()))
                           .add(JtphClaims.SystemName.key(), SYSTEM_NAME)
                           .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1).toInstant().toEpochMilli() / 1000L))
                           .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                           .add(JtphClaims.IssuancePolicy.key(), "Development");
            return builder;
        }

        public static JtphBuilder citizen(UUID uuid)
        {
            var builder = builder();
            // The subject prefix decides the kind of identity: person here, professional in
            // employee, system in organisation. The UUID after it is what the assert helpers
            // expect as the persistent unique key.
            builder.builder.claims().subject("urn:dk:healthcare:eid:uuid:global:person:" + uuid);
            return builder;
        }

        public static JtphBuilder employee(UUID uuid)
        {
            var builder = builder();
            builder.builder.claims().subject("urn:dk:healthcare:eid:uuid:global:professional:" + uuid);
            return builder;
        }

        public static JtphBuilder organisation(UUID uuid)
        {
            var builder = builder();
            builder.builder.claims().subject("urn:dk:healthcare:eid:uuid:global:system:" + uuid);
            return builder;
        }

        public JtphBuilder userIdentifier(String userIdentifier)
        {
            builder.claims().add(JtphClaims.UserIdentifier.key(), userIdentifier);
            return this;
        }

        public JtphBuilder givenName(String givenName)
        {
            builder.claims().add(JtphClaims.GivenName.key(), givenName);
            return this;
        }

        public JtphBuilder familyName(String familyName)
        {
            builder.claims().add(JtphClaims.FamilyName.key(), familyName);
            return this;
        }

        /**
         * The privileges claim is JSON text from buildPrivileges, whose scope carries the same
         * procuration URN and principal as the OnBehalfOf claim, so both claims name the same
         * person.
         */
        public JtphBuilder powerOfAttorney(String principal, String... privileges)
        {
            builder.claims()
                   .add(JtphClaims.Privileges.key(), buildPrivileges(principal, privileges))
                   .add(JtphClaims.OnBehalfOf.key(), "urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:" + principal);
            return this;
        }

        public JtphBuilder parent(String principal, String... children)
        {
            // Each child becomes a quoted urn:dk:healthcare:cpr: URN, and the URNs are joined by
            // commas and later wrapped in brackets. With no children, the claim is the text [].
            var custody = Stream.of(children).map(child -> "\"urn:dk:healthcare:cpr:" + child + "\"").collect(Collectors.joining(","));
            builder.claims()
                   .add(JtphClaims.ChildrenInCustody.key(), "[" + custody + "]")
                   .add(JtphClaims.OnBehalfOf.key(), "urn:dk:healthcare:saml:actThroughCustodyOver:cprNumberIdentifier:" + principal);
            return this;
        }

        public JtphBuilder authorization(String authorizationCode, String educationCode)
        {
            // Both codes go in as plain string claims; the employee test reads them back through
            // getAuthorizationCode and getEducationCode.
            builder.claims()
                   .add(JtphClaims.HealthcareAuthorizationCode.key(), authorizationCode)
                   .add(JtphClaims.HealthcareEducationCode.key(), educationCode);
            return this;
        }

        /**
         * Same name as the static organisation(UUID) factory. This instance overload only adds the
         * identifier and name claims, and employee tokens use it too.
         */
        public JtphBuilder organisation(String organisationIdentifier, String organisationName)
        {
            builder.claims()
                   .add(JtphClaims.OrganizationIdentifier.key(), organisationIdentifier)
                   .add(JtphClaims.OrganizationName.key(), organisationName);
            return this;
        }

        public String build()
        {
            // Signs with the HMAC key made from SECRET. jjwt's signWith picks the HMAC-SHA variant
            // from the key's length.
            return build(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * Accepts any key, for example one the handler does not know, to produce a token whose
         * signature will not verify.
         */
        public String build(Key key)
        {
            return builder.signWith(key).compact();
        }
    }

    /**
     * Builds the shape {"privilegegroups":[{"privileges":[...],"scope":"procuration URN plus
     * principal"}]} with exactly one group. The privileges array keeps argument order, so
     * powerOfAttorney gives MyTestPrivilege then MyOtherTestPrivilege, and with no privileges it
     * is empty.
     */
    private static String buildPrivileges(String principal, String... privileges)
    {
        var rootObjectBuilder = Json.createObjectBuilder();
        var privilegeGroupsBuilder = Json.createArrayBuilder();
        var privilegeGroupBuilder = Json.createObjectBuilder();
        var privilegesBuilder = Json.createArrayBuilder();
        for (String privilege : privileges)
        {
            privilegesBuilder.add(privilege);
        }
        privilegeGroupBuilder.add("privileges", privilegesBuilder);
        privilegeGroupBuilder.add("scope", "urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:" + principal);
        privilegeGroupsBuilder.add(privilegeGroupBuilder);
        rootObjectBuilder.add("privilegegroups", privilegeGroupsBuilder);
        // The JSON is written into an in-memory StringWriter and returned as text, so the
        // privileges reach the token as a string claim, not as a nested object.
        var privilegesJson = new StringWriter();
        Json.createWriter(privilegesJson).write(rootObjectBuilder.build());
        return privilegesJson.toString();
    }
}
