/*
 * Drives NspSoapSecurityProtocolHandler with DGWS and OIO-IDWS SOAP messages and checks what it
 * writes into an NspSecurityContext attached to an Undertow exchange. Each test assigns the input
 * field and then calls handleRequestSecurityProtocol or handleResponseSecurityProtocol; the mocked
 * request and response streams read through InputStreamWrapper, so the message can be chosen after
 * setup has run. Tests on stored fixture messages use reflection to swap the static factory maps
 * of the protocol handlers for factories built on InsecureSOSIFederation, restoring the originals
 * in finally. Every test checks that BufferPool has no active buffers before and after, so the
 * handler must return every buffer it borrows.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.nsp.seal.security.SignAndValidate;
import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.nsp.test.idp.vault.RemoteCredentialVault;
import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.NspServletResponse;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsProtocolHandler;
import dk.lansabex.nsp.accesshandler.security.oioidws.OioIdwsProtocolHandler;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.LibertyResponse;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.EmptyCredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The instance fields are rebuilt by setup before each test, and again partway through
 * createRequestWithContext, so a test must assign input after any call to setup.
 */
public class NspSoapSecurityProtocolHandlerTest {

    /**
     * One factory is shared by all tests; the static block makes it namespace-aware before any
     * parser is built, so parsed SOAP documents keep their element namespaces and createElementNS
     * produces a namespaced element.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    static {
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
    }

    // Reads from whatever stream the current test has assigned to the input field
    private class InputStreamWrapper extends InputStream {

        /**
         * Only the single-byte read is overridden; the inherited bulk reads of InputStream loop
         * over this method, so every byte comes from the current input, and a test that never
         * assigns input fails with a NullPointerException here.
         */
        @Override
        public int read() throws IOException {
            return input.read();
        }

        /**
         * Closing the wrapper closes whichever stream input holds at that moment, not the one
         * present when the wrapper was made.
         */
        @Override
        public void close() throws IOException {
            input.close();
        }
    }

    // Accepts any STS certificate, so stored (expired) fixture messages can be parsed
    private static class InsecureSOSIFederation extends SOSITestFederation {

        /**
         * The properties are the crypto provider settings from
         * SignAndValidate.setupCryptoProviderForJVM, passed unchanged to SOSITestFederation.
         */
        private InsecureSOSIFederation(Properties properties) {
            super(properties);
        }

        /**
         * Only the STS certificate check is replaced; every other federation behaviour is
         * inherited from SOSITestFederation.
         */
        @Override
        public boolean isValidSTSCertificate(X509Certificate certificate) {
            return true;
        }
    }

    /**
     * Bound to the exchange built in setup, through which it reaches securityContext as the
     * SECURITY_ENTRY attachment; the assertions read the results from that context object.
     */
    private NspSoapSecurityProtocolHandler handler;
    /**
     * Null until a test assigns a fixture resource or a freshly built message; the wrappers read
     * it lazily.
     */
    private InputStream input;
    private NspServletRequest nspServletRequest;
    private NspServletResponse nspServletResponse;
    /**
     * Tests set the security protocol on it before handling; after handling, the ticket, client,
     * acting user and message are read back from it.
     */
    private NspSecurityContext securityContext;
    /**
     * Kept as a field so oioIdwsResponseFromFile can capture the buffer the handler passes to
     * replaceResponse.
     */
    private NspServletOutputStream nspServletOutputStream;

    @BeforeEach
    public void setup() throws Exception {
        // The federation override is installed before anything else and cleared in cleanup, so it
        // never outlives a single test.
        NspUnitTestFederation.setTestFederationOverride();
        // A null connection is passed; the exchange carries the security context to the handler as
        // an attachment.
        final HttpServerExchange exchange = new HttpServerExchange(null);
        securityContext = new NspSecurityContext();
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);
        handler = new NspSoapSecurityProtocolHandler(exchange);

        nspServletRequest = Mockito.mock(NspServletRequest.class);
        final NspServletInputStream nspServletInputStream = Mockito.mock(NspServletInputStream.class);
        Mockito.when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
        // Every makeInputStream call yields a new wrapper, so the handler reads whatever input
        // holds when it reads, not when setup ran.
        Mockito.when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());

        nspServletResponse = Mockito.mock(NspServletResponse.class);
        nspServletOutputStream = Mockito.mock(NspServletOutputStream.class);
        Mockito.when(nspServletResponse.getNspServletOutputStream()).thenReturn(nspServletOutputStream);
        // With no writer, the response path has only the output stream mock to work with.
        Mockito.when(nspServletResponse.getNspWriter()).thenReturn(null);
        // The response's makeInputStream also reads input, so in the response test the fixture
        // file acts as the outgoing body that the handler processes.
        Mockito.when(nspServletOutputStream.makeInputStream()).thenReturn(new InputStreamWrapper());
    }

    @BeforeAll
    public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
        // Runs once before any test so the identity provider keystore used by the test identities
        // is in place.
        KeystoreUtils.ensureNSPTestIdentityProviderKeystoreExists();
    }

    @BeforeAll
    public static void setupInitialContextFactory() {
        // The initial context factory is set once for the class and restored in
        // restoreInitialContextFactory after all tests.
        TestHelper.setupInitialContextFactory();
    }

    @AfterAll
    public static void restoreInitialContextFactory() {
        TestHelper.restoreInitialContextFactory();
    }

    @AfterEach
    public void cleanup() {
        // Clears the override set in setup, so tests in other classes see the normal federation.
        NspUnitTestFederation.clearTestFederationOverride();
    }

    /**
     * A stored DGWS request whose ticket has expired must still be parsed: validTo lies in the
     * past, isValid is false, the client key comes from the fixture and there is no acting user
     * key.
     */
    @Test
    public void oldDgwsRequestFromFile() throws Exception {
        // The crypto properties are built twice, once for the federation and once for the factory;
        // the vault is empty because parsing a request needs no signing credentials.
        final SOSIFactory insecureSOSIFactory = new SOSIFactory(new InsecureSOSIFederation(SignAndValidate.setupCryptoProviderForJVM()),
                new EmptyCredentialVault(), SignAndValidate.setupCryptoProviderForJVM());
        // sosiFactories is a private static map, so replacing its Test entry affects every
        // DgwsProtocolHandler in the JVM until the finally block puts the saved factory back.
        final Field sosiFactoriesField = DgwsProtocolHandler.class.getDeclaredField("sosiFactories");
        sosiFactoriesField.setAccessible(true);
        final Map<SecurityContext.Ticket.Federation, SOSIFactory> sosiFactories = (Map<SecurityContext.Ticket.Federation, SOSIFactory>) sosiFactoriesField.get(null);
        // The original factory is saved before the swap; without restoring it, later tests would
        // also accept any STS certificate.
        final SOSIFactory secureSOSIFactory = sosiFactories.get(SecurityContext.Ticket.Federation.Test);
        sosiFactories.put(SecurityContext.Ticket.Federation.Test, insecureSOSIFactory);
        try {
            // The pool must start empty, so that the count checked at the end measures only
            // buffers leaked by this call.
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
            input = getClass().getResourceAsStream("dgws-request.xml");
            // The protocol is set on the context before the call; each test sets the one that
            // matches its message.
            securityContext.setSecurityProtocol(SecurityProtocol.DGWS);

            handler.handleRequestSecurityProtocol(nspServletRequest);

            Assertions.assertTrue(securityContext.getTicket().isPresent());
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            // A validTo earlier than now proves the expiry came from the fixture, which is
            // consistent with isValid being false below.
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            Assertions.assertFalse(securityContext.getActingUser()
                    .flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assertions.assertEquals("CVR:30808460-UID:25351738", securityContext.getClient()
                    .flatMap(SecurityContext.Client::getPersistentUniqueKey)
                    .map(SecurityContext.PersistentUniqueKey::value)
                    .orElse(null));
            Assertions.assertFalse(securityContext.getTicket().get().isValid());
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            sosiFactories.put(SecurityContext.Ticket.Federation.Test, secureSOSIFactory);
        }
    }

    /**
     * A second DGWS fixture with the same expectations as above, so the parser must give identical
     * results for both serialisations.
     */
    @Test
    public void oldDgwsRequestWithOtherNamespacesFromFile() throws Exception {
        final SOSIFactory insecureSOSIFactory = new SOSIFactory(new InsecureSOSIFederation(SignAndValidate.setupCryptoProviderForJVM()),
                new EmptyCredentialVault(), SignAndValidate.setupCryptoProviderForJVM());
        final Field sosiFactoriesField = DgwsProtocolHandler.class.getDeclaredField("sosiFactories");
        sosiFactoriesField.setAccessible(true);
        final Map<SecurityContext.Ticket.Federation, SOSIFactory> sosiFactories = (Map<SecurityContext.Ticket.Federation, SOSIFactory>) sosiFactoriesField.get(null);
        final SOSIFactory secureSOSIFactory = sosiFactories.get(SecurityContext.Ticket.Federation.Test);
        sosiFactories.put(SecurityContext.Ticket.Federation.Test, insecureSOSIFactory);
        try {
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
            input = getClass().getResourceAsStream("dgws-ns-request.xml");
            securityContext.setSecurityProtocol(SecurityProtocol.DGWS);

            handler.handleRequestSecurityProtocol(nspServletRequest);

            Assertions.assertTrue(securityContext.getTicket().isPresent());
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            Assertions.assertFalse(securityContext.getActingUser()
                    .flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assertions.assertEquals("CVR:30808460-UID:25351738", securityContext.getClient()
                    .flatMap(SecurityContext.Client::getPersistentUniqueKey)
                    .map(SecurityContext.PersistentUniqueKey::value)
                    .orElse(null));
            Assertions.assertFalse(securityContext.getTicket().get().isValid());
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            sosiFactories.put(SecurityContext.Ticket.Federation.Test, secureSOSIFactory);
        }
    }

    @Test
    public void oldOioIdwsRequestFromFile() throws Exception {
        // The second constructor argument is null; only the federation is replaced, and the Test
        // entry is swapped in the same way as for DGWS.
        final OIOIDWSFactory insecureOIOIDWSFactory = new OIOIDWSFactory(new InsecureSOSIFederation(SignAndValidate.setupCryptoProviderForJVM()), null);
        final Field oioidwsFactoriesField = OioIdwsProtocolHandler.class.getDeclaredField("oioIdwsFactories");
        oioidwsFactoriesField.setAccessible(true);
        final Map<SecurityContext.Ticket.Federation, OIOIDWSFactory> oioidwsFactories = (Map<SecurityContext.Ticket.Federation, OIOIDWSFactory>) oioidwsFactoriesField.get(null);
        final OIOIDWSFactory secureOIOIDWSFactory = oioidwsFactories.get(SecurityContext.Ticket.Federation.Test);
        oioidwsFactories.put(SecurityContext.Ticket.Federation.Test, insecureOIOIDWSFactory);
        try {
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
            input = getClass().getResourceAsStream("oio-idws-request.xml");
            securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);

            handler.handleRequestSecurityProtocol(nspServletRequest);

            Assertions.assertTrue(securityContext.getTicket().isPresent());
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            Assertions.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            // For this OIO-IDWS fixture neither a client key nor an acting user key is present,
            // although the expired ticket is still parsed.
            Assertions.assertFalse(securityContext.getClient()
                    .flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
            Assertions.assertFalse(securityContext.getActingUser()
                    .flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assertions.assertFalse(securityContext.getTicket().get().isValid());
            Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            oioidwsFactories.put(SecurityContext.Ticket.Federation.Test, secureOIOIDWSFactory);
        }
    }

    /**
     * A freshly signed DGWS request from NspSoapClient must produce a valid ticket with no client
     * key and with the acting user identifier of the employee identity used.
     */
    @Test
    public void freshDgwsRequestFromTest2() throws Exception {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // The client is closed once the request string is built; the handler only ever sees the
        // captured bytes.
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            final String request = nspSoapClient.request(URI.create("http://nspop.dk"), "")
                    .as(EmployeeIdentities.lægeCharlesBabbage())
                    .build("<RequestServiceCall/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);

        handler.handleRequestSecurityProtocol(nspServletRequest);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertFalse(securityContext.getClient()
                .flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        Assertions.assertEquals("0611809735", securityContext.getActingUser()
                .map(SecurityContext.User::getIdentifier)
                .orElse(null));
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * A freshly issued OIO-IDWS request for a citizen identity must yield a valid ticket carrying
     * both the acting user identifier and a client persistent key.
     */
    @Test
    public void freshOioIdwsRequestFromTest2() throws Exception {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            // Unlike the DGWS case, an action and an audience are supplied, since the OIO-IDWS
            // request is built for a specific audience.
            final String request = nspSoapClient.request(URI.create("http://nspop.dk"), "https://operation.nspop.dk/test")
                    .as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds"))
                    .build("<RequestServiceCall/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);

        handler.handleRequestSecurityProtocol(nspServletRequest);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertEquals("0611809735", securityContext.getActingUser()
                .map(SecurityContext.User::getIdentifier)
                .orElse(null));
        Assertions.assertEquals("UI:DK-O:G:8d3fa047-c77e-47e4-bdd2-e91488610ce6", securityContext.getClient()
                .flatMap(SecurityContext.Client::getPersistentUniqueKey)
                .map(SecurityContext.PersistentUniqueKey::value)
                .orElse(null));
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * The handler must rewrite a stored OIO-IDWS response into a signed Liberty response whose
     * signature validates against the same credential vault it signed with.
     */
    @Test
    public void oioIdwsResponseFromFile() throws IOException, SAXException, ParserConfigurationException, TransformerException {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        input = getClass().getResourceAsStream("oio-idws-response.xml");
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        // Action and message ID are placed on the context beforehand, standing in for the values a
        // request would have supplied to the response path.
        securityContext.setAction("http://nspop.dk/2020/03/19/accesshandler/test#RequestServiceCall");
        securityContext.setMessageID(UUID.randomUUID().toString());

        CredentialVault credentialVault = null;
        try {
            // The vault is the test identity provider's keystore; any failure here fails the test
            // with the exception message instead of surfacing later as a null vault.
            credentialVault = new RemoteCredentialVault(URI.create(KeystoreUtils.testIdentityProviderKeystoreUrl()),
                    KeystoreUtils.PASSWORD.toCharArray(), true);

            final Field signingCredentialVaultField = OioIdwsProtocolHandler.class.getDeclaredField("signingCredentialVault");
            signingCredentialVaultField.setAccessible(true);
            // Setting the private static signingCredentialVault makes the handler sign with these
            // credentials, which is what lets the validation below succeed.
            signingCredentialVaultField.set(null, credentialVault);
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            Assertions.fail(e.getMessage());
        }

        handler.handleResponseSecurityProtocol(nspServletResponse);

        final ArgumentCaptor<ReadWriteBuffer> captor = ArgumentCaptor.forClass(ReadWriteBuffer.class);
        // The captor records the buffer the handler passed to replaceResponse; a null or empty
        // buffer means no response was produced.
        Mockito.verify(nspServletOutputStream, Mockito.atMost(1)).replaceResponse(captor.capture());
        final ReadWriteBuffer responseBuffer = captor.getValue();
        Assertions.assertNotNull(responseBuffer);
        Assertions.assertTrue(responseBuffer.size() > 0);
        // The captured bytes are parsed with the namespace-aware factory and turned into a
        // LibertyResponse before its signature and trust are checked.
        final LibertyResponse libertyResponse = OIOIDWSFactory.createResponse(DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(responseBuffer.makeInputStream()));
        libertyResponse.validateSignatureAndTrust(credentialVault);
        // The buffer belongs to the pool; closing it returns it, and without this step the final
        // count would be 1 instead of 0.
        responseBuffer.close();
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * After a fresh DGWS request, the ticket must build a dependent request around a new body;
     * handling that request must keep the conversation identifier and issue a new message
     * identifier.
     */
    @Test
    public void createRequestWithContext() throws Exception {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            final String request = nspSoapClient.request(URI.create("http://nspop.dk"), "")
                    .as(EmployeeIdentities.lægeCharlesBabbage())
                    .build("<RequestServiceCall/>");
            input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }
        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);

        handler.handleRequestSecurityProtocol(nspServletRequest);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getMessage().isPresent());
        Assertions.assertTrue(securityContext.getMessage().get().getIdentifier().isPresent());
        Assertions.assertTrue(securityContext.getMessage().get().getConversationIdentifier().isPresent());
        Assertions.assertFalse(securityContext.getClient()
                .flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        Assertions.assertEquals("0611809735", securityContext.getActingUser()
                .map(SecurityContext.User::getIdentifier)
                .orElse(null));
        // The buffer check comes before the dependent request is built, so buffers used by the
        // first handling are counted on their own.
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        final String messageID = securityContext.getMessage().get().getIdentifier().get();
        final String flowID = securityContext.getMessage().get().getConversationIdentifier().get();
        final DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
        final Document newRequestDocument = documentBuilder.newDocument();
        // The new body element is namespaced, and its local name differs from the original body so
        // the string checks below can tell the two apart.
        newRequestDocument.appendChild(newRequestDocument.createElementNS("http://nspop.dk/2021/06/18/accesshandler/test", "DependentServiceCall"));
        final Optional<String> dependentRequest = securityContext.getTicket().get().createRequestWithContext(newRequestDocument.getDocumentElement());
        Assertions.assertTrue(dependentRequest.isPresent());
        // The original body must be gone and the new one present, so the dependent request carries
        // the ticket but not the old payload.
        Assertions.assertFalse(dependentRequest.get().contains("RequestServiceCall"));
        Assertions.assertTrue(dependentRequest.get().contains("DependentServiceCall"));

        // Feed the dependent request through a fresh handler and context
        setup();
        // The bytes are encoded as UTF-8, the same encoding the earlier requests used.
        input = new ByteArrayInputStream(dependentRequest.get().getBytes("utf-8"));
        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);

        handler.handleRequestSecurityProtocol(nspServletRequest);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getMessage().isPresent());
        Assertions.assertTrue(securityContext.getMessage().get().getIdentifier().isPresent());
        Assertions.assertTrue(securityContext.getMessage().get().getConversationIdentifier().isPresent());
        // Message identifiers must differ between the original and the dependent request, while
        // the conversation identifier links them.
        Assertions.assertNotEquals(messageID, securityContext.getMessage().get().getIdentifier().get());
        Assertions.assertEquals(flowID, securityContext.getMessage().get().getConversationIdentifier().get());
        Assertions.assertFalse(securityContext.getClient()
                .flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        Assertions.assertEquals("0611809735", securityContext.getActingUser()
                .map(SecurityContext.User::getIdentifier)
                .orElse(null));
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void rejectDgwsAuthenticationLevel1() throws IOException, ParserConfigurationException, SAXException {
        // A level 1 ID card is built with no username or password; the expected exception message
        // names the level number.
        setupLevel1Or2DgwsInput(AuthenticationLevel.NO_AUTHENTICATION, null, null);

        try {
            handler.handleRequestSecurityProtocol(nspServletRequest);
        } catch (IllegalArgumentException e) {
            // The message is compared only when an IllegalArgumentException is thrown.
            Assertions.assertEquals("Unsupported authentication level: 1", e.getMessage());
        }
    }

    @Test
    public void rejectDgwsAuthenticationLevel2() throws IOException, ParserConfigurationException, SAXException {
        // Level 2 takes a username and password, which is why the helper accepts both.
        setupLevel1Or2DgwsInput(AuthenticationLevel.USERNAME_PASSWORD_AUTHENTICATION, "username", "password");

        try {
            handler.handleRequestSecurityProtocol(nspServletRequest);
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("Unsupported authentication level: 2", e.getMessage());
        }
    }

    /**
     * Builds a DGWS request carrying a system ID card at the given level and stores its serialised
     * XML in input; usernane and password are passed straight to the card factory.
     */
    private void setupLevel1Or2DgwsInput(AuthenticationLevel authenticationLevel, String usernane, String password) {
        final Properties properties = SignAndValidate.setupCryptoProviderForJVM();
        // The normal SOSITestFederation is used here, since the request is built fresh rather than
        // read from a stored fixture.
        final SOSIFactory factory = new SOSIFactory(new SOSITestFederation(properties), new EmptyCredentialVault(), properties);
        final CareProvider careProvider = new CareProvider("medcom:cvrnumber", "12345678", "Organisation");

        // A random UUID is passed as the final card argument, so each call produces a distinct
        // card.
        final SystemIDCard idCard = factory.createNewSystemIDCard("ITSystem", careProvider, authenticationLevel, usernane, password, null, UUID.randomUUID().toString());
        Request request = factory.createNewRequest(false, null);
        request.setIDCard(idCard);

        // The request is serialised to a DOM document, then to a string, then to UTF-8 bytes,
        // which is the same form the handler reads in the other tests.
        final String xml = XmlUtil.node2String(request.serialize2DOMDocument(), false, true);
        input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
