/*
 * Runs the token-checking security layer end to end inside an embedded servlet deployment. Each
 * test signs a JWT with a private key from a downloaded PKCS12 keystore, POSTs it with a small
 * JSON body, and inspects what the layer let through. The servlet registered here answers every
 * POST with status 200. It echoes the request body and returns the current SecurityContext,
 * serialized by Jackson and Base64url-encoded, so tests can read the ticket state, times and
 * identity. A root-logger handler, added before and removed after each test, collects messages so
 * failure reasons can be asserted. Rejections appear either as a ticket whose valid flag is false
 * or as a null ticket, each paired with an expected log text.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import dk.lansabex.nsp.accesshandler.NspServletExtensionAccessor;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.integration.NspServletHandlerIntegrationTest;
import dk.lansabex.nsp.security.Security;
import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.sql.Date;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static dk.lansabex.nsp.accesshandler.security.jtph.NspRestSecurityProtocolHandlerTest.NOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

public class JtphEmbeddedIntegrationTest extends NspServletHandlerIntegrationTest {
    private static Logger rootLogger;
    /**
     * Keystore loaded once in downloadKeystore; every test signs its token with the key stored
     * under alias 1 in it.
     */
    private static KeyStore keyStore;
    /**
     * Messages captured by logHandler, in arrival order. A LinkedList has no locking of its own,
     * so every read and write goes through synchronized(logs), because records may be published
     * from threads other than the test thread.
     */
    private final List<String> logs = new LinkedList<>();
    /**
     * The handler created for the current test, kept so removeLogHandler can detach exactly this
     * instance and not another.
     */
    private Handler logHandler;

    /**
     * Loads logging.properties from the system class path and sets the root logger to INFO, so
     * INFO-level messages reach the collecting handler. An IOException is rethrown unchecked and
     * stops the whole class. This method and downloadKeystore do not depend on each other, so
     * their order does not matter.
     */
    @BeforeAll
    public static void setupLogging() {
        try {
            LogManager.getLogManager().readConfiguration(ClassLoader.getSystemResourceAsStream("logging.properties"));
            rootLogger = LogManager.getLogManager().getLogger("");
            // Set after readConfiguration, because reading a configuration resets logger levels; a
            // level set before it would be overwritten.
            rootLogger.setLevel(Level.INFO);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the PKCS12 keystore from where KeystoreUtils says (by default one made on this
     * machine), writes it under target/ and then loads it from that file. Any
     * I/O or key-store failure propagates and fails the class before any test runs.
     */
    @BeforeAll
    public static void downloadKeystore() throws Exception {
        //Fetch the test identity provider keystore
        try (InputStream urlInputStream = new URL(KeystoreUtils.testIdentityProviderKeystoreUrl()).openStream()) {

            //Save it onto disk
            try (FileOutputStream fileOutputStream = new FileOutputStream("target/jtph-test.keystore")) {
                // Copies the whole download stream into the file. The inner try closes the file
                // before it is reopened for loading below.
                IOUtils.copy(urlInputStream, fileOutputStream);
            }

            //Load it as a PKCS12 keystore
            keyStore = KeyStore.getInstance("PKCS12");
            // Reads the file back rather than the download stream, which the copy has already
            // consumed to its end.
            keyStore.load(Files.newInputStream(Paths.get("target/jtph-test.keystore")), "keystore-password".toCharArray());
        }
    }

    /**
     * Installs a fresh collecting handler on the root logger before every test, so log records
     * that propagate to the root logger land in logs where assertLogContains can find them.
     */
    @BeforeEach
    public void addLogHandler() {
        // Anonymous handler that keeps messages only in memory; flush and close therefore have
        // nothing to do.
        logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores the raw message text of the record. Optional.map turns a null message
                // into no entry, so null is never added.
                Optional.of(record).map(LogRecord::getMessage).ifPresent(this::add);
                // Also stores the message of any attached exception as a separate entry, so
                // assertLogContains can match text carried only by the exception.
                Optional.of(record).map(LogRecord::getThrown).map(Throwable::getMessage).ifPresent(this::add);
            }

            private void add(String log) {
                // Locks the shared list because publish can run on whichever thread logs.
                synchronized (logs) {
                    logs.add(log);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        };
        // rootLogger is set by the @BeforeAll setupLogging, which JUnit runs before any
        // @BeforeEach, so it is not null here.
        rootLogger.addHandler(logHandler);
    }

    /**
     * Clears the captured messages and detaches the handler after each test, so one test's log
     * lines cannot satisfy the next test's assertLogContains.
     */
    @AfterEach
    public void removeLogHandler() {
        synchronized (logs) {
            // Cleared under the same lock that publish uses, since a late record from the previous
            // request may still be arriving.
            logs.clear();
        }
        rootLogger.removeHandler(logHandler);
    }

    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
        // The wildcard mapping covers both test/call and test/skipme/call, the two paths
        // performHttpRestCall is given.
        deploymentInfo.addServlet(Servlets.servlet("test", JsonServlet.class).addMapping("/test/*"));
    }

    /**
     * Happy path for a person token: issued one minute before NOW, expiring one minute after, with
     * every user claim present. The test expects a valid ticket whose times, audience, acting user
     * and client name match the token, and the random subject URN among the logged messages.
     */
    @Test
    public void success() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Store the subject in a separate variable, in order to assert its value in the log.
        String subject = "urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject(subject)
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        // Posts to the default path call, with a random value that must come back unchanged in the
        // echoed Request object.
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        // Reverses what JsonServlet does: Base64url-decode the SecurityContext string, then parse
        // the bytes as a JSON object. The decoder must be the URL variant to match the servlet's
        // encoder.
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        ZonedDateTime validFrom = NOW.truncatedTo(ChronoUnit.SECONDS).minusMinutes(1L).atZoneSameInstant(ZoneId.systemDefault());
        // NOW is cut to whole seconds because JWT times carry seconds only. For example, NOW with
        // 750 ms becomes the same second with 0 ms before the minute is added. The result is moved
        // into the system default zone because the comparison expects the server to report times
        // in that zone.
        ZonedDateTime validTo = NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(1L).atZoneSameInstant(ZoneId.systemDefault());
        // The literal true is boxed to Boolean, so assertJsonEquals checks the JSON TRUE type as
        // well as the value.
        assertJsonEquals(securityContext, true, "ticket", "valid");
        // created is expected to equal the issued-at time, the same instant as validFrom.
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "created");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "validFrom");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validTo), "ticket", "validTo");
        // The ticket audience is expected to be the single audience entry added to the token.
        assertJsonEquals(securityContext, "http://audience.nspop.dk/test", "ticket", "audience");
        // The acting user's identifier, given name and surname are expected to come straight from
        // the UserIdentifier, GivenName and FamilyName claims.
        assertJsonEquals(securityContext, "1234567890", "actingUser", "identifier");
        assertJsonEquals(securityContext, "Anna", "actingUser", "givenName");
        assertJsonEquals(securityContext, "Testsen", "actingUser", "surname");
        // client.name is expected to carry the SystemName claim.
        assertJsonEquals(securityContext, "MyTestSystem", "client", "name");

        //Assert that the subject was logged
        assertLogContains(subject);
    }

    /**
     * Same token shape as success(), but issued 11 minutes after NOW and expiring 13 minutes
     * after. The test still expects a valid ticket, so an issued-at at least 11 minutes ahead of
     * NOW must be tolerated. AuthenticationOccurred is set to the same future second as issued-at.
     */
    @Test
    public void successWithFutureLeniencyTime() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Store the subject in a separate variable, in order to assert its value in the log.
        String subject = "urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.plusMinutes(11L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(13L).toInstant()))
                .subject(subject)
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.plusMinutes(11L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        ZonedDateTime validFrom = NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(11L).atZoneSameInstant(ZoneId.systemDefault());
        // The expected times keep the token's future values as they are, rather than being clamped
        // to NOW.
        ZonedDateTime validTo = NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(13L).atZoneSameInstant(ZoneId.systemDefault());
        assertJsonEquals(securityContext, true, "ticket", "valid");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "created");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "validFrom");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validTo), "ticket", "validTo");
        assertJsonEquals(securityContext, "http://audience.nspop.dk/test", "ticket", "audience");
        assertJsonEquals(securityContext, "1234567890", "actingUser", "identifier");
        assertJsonEquals(securityContext, "Anna", "actingUser", "givenName");
        assertJsonEquals(securityContext, "Testsen", "actingUser", "surname");
        assertJsonEquals(securityContext, "MyTestSystem", "client", "name");

        //Assert that the subject was logged
        assertLogContains(subject);
    }

    /**
     * Token issued 11 minutes before NOW and expiring 13 minutes after, a lifetime of 24 minutes.
     * The test expects it to pass. Together with issuedAtToOld, where 30 minutes in the past is
     * rejected, this places the accepted issued-at age somewhere between 11 and 30 minutes.
     */
    @Test
    public void successWithTimeToLive() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Store the subject in a separate variable, in order to assert its value in the log.
        String subject = "urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(11L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(13L).toInstant()))
                .subject(subject)
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(11L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        ZonedDateTime validFrom = NOW.truncatedTo(ChronoUnit.SECONDS).minusMinutes(11L).atZoneSameInstant(ZoneId.systemDefault());
        ZonedDateTime validTo = NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(13L).atZoneSameInstant(ZoneId.systemDefault());
        assertJsonEquals(securityContext, true, "ticket", "valid");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "created");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validFrom), "ticket", "validFrom");
        assertJsonEquals(securityContext, DateTimeFormatter.ISO_ZONED_DATE_TIME.format(validTo), "ticket", "validTo");
        assertJsonEquals(securityContext, "http://audience.nspop.dk/test", "ticket", "audience");
        assertJsonEquals(securityContext, "1234567890", "actingUser", "identifier");
        assertJsonEquals(securityContext, "Anna", "actingUser", "givenName");
        assertJsonEquals(securityContext, "Testsen", "actingUser", "surname");
        assertJsonEquals(securityContext, "MyTestSystem", "client", "name");

        //Assert that the subject was logged
        assertLogContains(subject);
    }

    /**
     * Same valid token as success(), but posted to skipme/call. The test expects the request to be
     * served and a SecurityContext returned, yet with ticket.valid false.
     */
    @Test
    public void skip() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet on the skipped path
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value, "skipme/call");
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        ZonedDateTime validFrom = NOW.truncatedTo(ChronoUnit.SECONDS).minusMinutes(1L).atZoneSameInstant(ZoneId.systemDefault());
        ZonedDateTime validTo = NOW.truncatedTo(ChronoUnit.SECONDS).plusMinutes(1L).atZoneSameInstant(ZoneId.systemDefault());
        // Only the valid flag is asserted for this path. The validFrom and validTo values computed
        // above take no part in any check.
        assertJsonEquals(securityContext, false, "ticket", "valid");
    }

    /**
     * The header names key id invalidkeystore while the signature is still made with the real key
     * from alias 1. The test expects a ticket that exists but is not valid, a log message about
     * the missing verification key, and the complete compact token in the log.
     */
    @Test
    public void unknownKey() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("invalidkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertJsonEquals(securityContext, false, "ticket", "valid");

        //Assert that the processing failed due to the unknown key
        assertLogContains("unable to locate signature verification key");
        // The token is a credential, so it must not appear in any logged message or exception
        // message.
        synchronized (logs) {
            assertTrue(logs.stream().noneMatch(log -> log.contains(jtph)));
        }
    }

    /**
     * Only the issuer differs from success(). This failure is expected to leave ticket as JSON
     * null, not an invalid ticket, with Unknown issuer logged.
     */
    @Test
    public void unknownIssuer() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/unknown")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown issuer");
    }

    /**
     * Builds the token with no id claim at all; the test expects a null ticket and No JWT ID in
     * the log.
     */
    @Test
    public void noTokenId() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("No JWT ID");
    }

    /**
     * Omits the subject claim entirely; the expected outcome is a null ticket with Unknown subject
     * logged.
     */
    @Test
    public void noSubject() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown subject");
    }

    /**
     * The subject keeps the person URN prefix but ends in ABC instead of a UUID. It is expected to
     * fail with the same Unknown subject text as a missing subject, so the subject's form is
     * checked, not only its presence.
     */
    @Test
    public void invalidSubject() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:ABC")
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown subject");
    }

    /**
     * Expiry is one minute before NOW, equal to the issued-at, so the token has already ended. The
     * test expects an invalid but present ticket, with JWT expired in the log.
     */
    @Test
    public void expired() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.minusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertJsonEquals(securityContext, false, "ticket", "valid");

        //Assert the logged reason for the failure
        assertLogContains("JWT expired");
    }

    /**
     * Issued-at is 30 minutes before NOW, while expiry is still ahead and AuthenticationOccurred
     * is only one minute old. Only the issued-at age can cause the rejection, and the test expects
     * a null ticket with Outdated issued-at.
     */
    @Test
    public void issuedAtToOld() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(30L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Outdated issued-at");
    }

    /**
     * All times are current except AuthenticationOccurred, which is set two years back, still
     * given as epoch seconds. The expected result is a null ticket with Outdated authentication
     * logged.
     */
    @Test
    public void authenticationOccurredToOld() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusYears(2L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Outdated authentication");
    }

    /**
     * The assurance level URI keeps the shared prefix but ends in Useless. The expected result is
     * a null ticket with Unknown assurance level logged.
     */
    @Test
    public void invalidAssuranceLevel() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Useless")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown assurance level");
    }

    /**
     * IssuancePolicy is NotValid in place of Development. The expected result is a null ticket
     * with Unknown issuance policy logged.
     */
    @Test
    public void invalidIssuancePolicy() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "NotValid")
                .add(JtphClaims.UserIdentifier.key(), "1234567890")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown issuance policy");
    }

    /**
     * The UserIdentifier claim is present but holds ABC instead of the digits used elsewhere. The
     * test expects it to be rejected as Unknown user identifier, with a null ticket.
     */
    @Test
    public void noUserIdentifier() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:person:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.UserIdentifier.key(), "ABC")
                .add(JtphClaims.GivenName.key(), "Anna")
                .add(JtphClaims.FamilyName.key(), "Testsen")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown user identifier");
    }

    /**
     * Uses a system subject URN instead of a person one and carries no given name, family name or
     * user identifier; only OrganizationIdentifier is set, to ABC. The expected rejection is
     * Unknown organization identifier, with a null ticket.
     */
    @Test
    public void noOrganizationIdentifier() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:system:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.OrganizationIdentifier.key(), "ABC")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Unknown organization identifier");
    }

    /**
     * A system token whose organization identifier is eight digits but whose OrganizationContext
     * claim is a single space. The test expects whitespace-only text to count as empty, giving a
     * null ticket and the message about optional claims with empty values.
     */
    @Test
    public void emptyOptionalClaims() throws IOException, GeneralSecurityException {
        //Create a JWT builder
        JwtBuilder builder = Jwts.builder();

        //Create the JWT
        String jtph = builder
                .header().keyId("unittestkeystore").and()
                .claims()
                .issuer("http://issuer.nspop.dk/development")
                .id(UUID.randomUUID().toString())
                .audience().add("http://audience.nspop.dk/test").and()
                .issuedAt(Date.from(NOW.minusMinutes(1L).toInstant()))
                .expiration(Date.from(NOW.plusMinutes(1L).toInstant()))
                .subject("urn:dk:healthcare:eid:uuid:global:system:" + UUID.randomUUID())
                .add(JtphClaims.SystemName.key(), "MyTestSystem")
                .add(JtphClaims.AuthenticationOccurred.key(), String.valueOf(NOW.minusMinutes(1L).toInstant().toEpochMilli() / 1000L))
                .add(JtphClaims.AssuranceLevel.key(), "https://data.gov.dk/concept/core/nsis/loa/Substantial")
                .add(JtphClaims.IssuancePolicy.key(), "Development")
                .add(JtphClaims.OrganizationIdentifier.key(), "12345678")
                .add(JtphClaims.OrganizationContext.key(), " ")
                .and()
                //Use the private key from the test keystore
                .signWith(keyStore.getKey("1", "keystore-password".toCharArray()))
                .compact();

        //Call the NSP Servlet
        String value = UUID.randomUUID().toString();
        JsonObject response = performHttpRestCall(jtph, value);
        assertNotNull(response);

        //Assert that the call got through
        assertEquals(value, response.getJsonObject("Request").getString("value"));

        //Verify and retrieve the SecurityContext from the response, that should be set by the NSP Servlet
        assertTrue(response.containsKey("SecurityContext"));
        JsonObject securityContext = Json.createReader(new ByteArrayInputStream(Base64.getUrlDecoder().decode(response.getString("SecurityContext")))).readObject();

        //Assert the SecurityContext content
        assertEquals(JsonValue.ValueType.NULL, securityContext.get("ticket").getValueType());

        //Assert the logged reason for the failure
        assertLogContains("Optional claims present with empty values");
    }

    /**
     * Default-path variant: every test except skip() goes through here to /myapp/test/call.
     */
    private static JsonObject performHttpRestCall(String jtph, String payload) throws IOException {
        return performHttpRestCall(jtph, payload, "call");
    }

    /**
     * Sends one POST and returns the parsed JSON response body. The body is {"value": payload}
     * written with Jakarta JSON, and the token goes in a Bearer Authorization header. The status
     * must be 200 even for rejected tokens, since the tests expect those requests to reach the
     * servlet and read the outcome from its body. A new HTTP client is created and closed for each
     * call.
     */
    private static JsonObject performHttpRestCall(String jtph, String payload, String path) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add("value", payload);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Json.createWriter(baos).writeObject(objectBuilder.build());
            // Host, port and context path are fixed in this string, so the embedded deployment
            // must be reachable exactly there for any test to pass.
            HttpPost httpPost = new HttpPost("http://localhost:8080/myapp/test/" + path);
            httpPost.addHeader("Authorization", "Bearer " + jtph);
            httpPost.setEntity(new ByteArrayEntity(baos.toByteArray(), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                // Checked before parsing, so a non-200 reply fails with its status code rather
                // than as a JSON parse error.
                assertEquals(200, httpResponse.getStatusLine().getStatusCode());
                // Parsed while the response is still open; the try-with-resources closes it only
                // after readObject has returned.
                return Json.createReader(httpResponse.getEntity().getContent()).readObject();
            }
        }
    }

    /**
     * Test servlet that reports what the security layer produced for the current request. It
     * serializes the SecurityContext from Security.getSecurityContext() and echoes the parsed
     * request body, both inside one JSON object.
     */
    private static class JsonServlet extends HttpServlet {
        /**
         * Configured once in the constructor and then shared by every request this servlet
         * handles.
         */
        private final ObjectMapper mapper = new ObjectMapper();

        public JsonServlet() {
            // Jdk8Module lets Jackson write Optional values as their content or as null instead of
            // as bean objects. MyModule adds the two custom serializers defined below.
            mapper.registerModule(new Jdk8Module());
            mapper.registerModule(new MyModule());
        }

        @Override
        protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
            //Get the security context
            SecurityContext securityContext = Security.getSecurityContext();

            //Serialize it
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Written into a byte buffer first, so the Jackson output can be encoded as a whole
            // before the response is started.
            mapper.writer().writeValue(bytes, securityContext);
            // Base64url turns the nested JSON into one plain string field, so the outer Jakarta
            // JSON object carries it without mixing the two libraries' output. Tests decode it
            // with the matching URL decoder.
            String encodedSecurityContext = Base64.getUrlEncoder().encodeToString(bytes.toByteArray());

            //Read the request JSON
            JsonReader jsonReader = Json.createReader(httpServletRequest.getInputStream());
            // Expects the body to be a JSON object, which performHttpRestCall always sends.
            JsonObject request = jsonReader.readObject();

            //Build the response
            JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
            // Echoing the body back lets each test show that the request reached the servlet with
            // its payload intact.
            responseBuilder.add("Request", request);
            responseBuilder.add("SecurityContext", encodedSecurityContext);

            //Set the status and body
            httpServletResponse.setStatus(200);
            // Status 200 is set whatever the ticket state, which is why performHttpRestCall can
            // demand 200 in every test.
            Json.createWriter(httpServletResponse.getOutputStream()).writeObject(responseBuilder.build());
        }
    }

    /**
     * Polls the captured messages for up to 10 seconds until one contains the expected text,
     * pausing 100 ms between rounds. Each round first flushes the scheduled access logger so its
     * pending entries are written before the check. On timeout it compares expected with the most
     * recent message, or with an empty string when nothing was logged, so the failure report shows
     * the last line actually seen.
     */
    private void assertLogContains(String expected) {
        Duration duration = Duration.ofSeconds(10L);
        LocalDateTime start = LocalDateTime.now();
        // Runs while start plus 10 seconds is still after the current time. For example, with
        // start at 0 s, a round that begins at 9.95 s still checks and sleeps once more before the
        // loop ends.
        while (start.plus(duration).isAfter(LocalDateTime.now())) {
            // Flushed on every round, not only once, because the entry may be queued only after an
            // earlier round has already passed.
            NspServletExtensionAccessor.scheduledNspAccessLogger().flush();
            synchronized (logs) {
                // Substring match, so the expected text may sit anywhere inside a longer message.
                if (logs.stream().anyMatch(log -> log.contains(expected))) {
                    return;
                }
            }
            try {
                // An interrupt only ends the current pause early; polling continues until the
                // deadline.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        String actual;
        synchronized (logs) {
            // A reduce that keeps the second argument yields the last element; for an empty list,
            // orElse gives the empty string.
            actual = logs.stream().reduce((first, last) -> last).orElse("");
        }
        // Reached only after the deadline. It usually fails, reporting expected against the latest
        // message.
        assertEquals(expected, actual);
    }

    /**
     * Walks path through nested JSON objects and checks the last key against expected, matching
     * both JSON type and value. For example, (ctx, "Anna", "actingUser", "givenName") enters
     * actingUser, then requires givenName to be a STRING equal to Anna. Supported expected types
     * are null, String, Long, Integer and Boolean; any other type fails the test. path needs at
     * least one element.
     */
    private static void assertJsonEquals(JsonObject object, Object expected, String... path) {
        // All but the last element are object keys. With a one-element path this list is empty and
        // the key is looked up directly in object.
        List<String> objectKeys = Arrays.asList(path).subList(0, path.length - 1);
        for (String key : objectKeys) {
            // A key that is present but holds a non-object value, including JSON null, is reported
            // as not found.
            if (object.containsKey(key) && object.get(key).getValueType().equals(JsonValue.ValueType.OBJECT)) {
                object = object.getJsonObject(key);
            } else {
                // fail throws, so the loop never goes on with a missing object.
                fail(key + " object not found");
            }
        }

        String key = path[path.length - 1];
        if (object.containsKey(key)) {
            // A null expected value means the key must exist and hold JSON null; an absent key
            // fails below instead.
            if (expected == null) {
                assertEquals(JsonValue.ValueType.NULL, object.get(key).getValueType());
            } else if (expected instanceof String) {
                assertEquals(JsonValue.ValueType.STRING, object.get(key).getValueType());
                assertEquals(expected, object.getJsonString(key).getString());
            } else if (expected instanceof Long) {
                assertEquals(JsonValue.ValueType.NUMBER, object.get(key).getValueType());
                // Compares boxed values. The static type of the caller's literal picks the branch:
                // an int literal arrives as Integer and goes to the branch below.
                assertEquals(expected, object.getJsonNumber(key).longValue());
            } else if (expected instanceof Integer) {
                assertEquals(JsonValue.ValueType.NUMBER, object.get(key).getValueType());
                assertEquals(expected, object.getJsonNumber(key).intValue());
            } else if (expected instanceof Boolean) {
                if ((boolean) expected) {
                    // JSON has separate TRUE and FALSE types, so the type is checked against the
                    // expected flag before the value itself.
                    assertEquals(JsonValue.ValueType.TRUE, object.get(key).getValueType());
                } else {
                    assertEquals(JsonValue.ValueType.FALSE, object.get(key).getValueType());
                }
                assertEquals(expected, object.getBoolean(key));
            } else {
                fail("Unsupported class " + expected.getClass());
            }
        } else {
            fail(key + " value not found");
        }
    }

    /**
     * Jackson module that plugs in the two serializers below, so the SecurityContext output holds
     * plain strings for keys and times.
     */
    public static class MyModule extends SimpleModule {
        public MyModule() {
            // A PersistentUniqueKey is written as its value() string, not as a nested object.
            addSerializer(SecurityContext.PersistentUniqueKey.class, new PersistentUniqueKeySerializer());
            // Makes ZonedDateTime values come out as ISO zoned text, which the tests rebuild with
            // the same formatter.
            addSerializer(ZonedDateTime.class, new ZonedDateTimeSerializer());
        }
    }

    /**
     * Writes a SecurityContext.PersistentUniqueKey as a bare JSON string taken from value().
     */
    public static class PersistentUniqueKeySerializer extends StdSerializer<SecurityContext.PersistentUniqueKey> {
        public PersistentUniqueKeySerializer() {
            // Passes a null handled type up to StdSerializer; the type it applies to is fixed
            // instead by addSerializer in MyModule.
            this(null);
        }

        public PersistentUniqueKeySerializer(Class<SecurityContext.PersistentUniqueKey> t) {
            super(t);
        }

        @Override
        public void serialize(SecurityContext.PersistentUniqueKey value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // No null check is needed here, because Jackson writes null fields itself and does not
            // call a custom serializer for them.
            generator.writeString(value.value());
        }
    }

    /**
     * Writes a ZonedDateTime as ISO_ZONED_DATE_TIME text: date and time, then the offset, then the
     * zone id in brackets when the zone is a region. The tests format their expected values with
     * the same formatter, so both sides must agree on the zone as well as the instant.
     */
    public static class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {
        public ZonedDateTimeSerializer() {
            this(null);
        }

        /**
         * Same pattern as PersistentUniqueKeySerializer: the no-argument constructor delegates
         * here with null, and MyModule's registration supplies the type.
         */
        public ZonedDateTimeSerializer(Class<ZonedDateTime> t) {
            super(t);
        }

        @Override
        public void serialize(ZonedDateTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeString(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
        }
    }
}
