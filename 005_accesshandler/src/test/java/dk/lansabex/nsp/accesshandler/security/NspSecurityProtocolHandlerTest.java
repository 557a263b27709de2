/*
 * Tests drive NspSecurityProtocolHandler through DGWS and OIO-IDWS requests and one OIO-IDWS
 * response, feeding message bodies through mocked servlet streams and reading the results back
 * from the NspSecurityContext attached to the exchange. Each test sets the security protocol on
 * the context before calling handleRequest or handleResponse, then checks ticket presence and
 * validity, the client key and the acting user. Stored messages with expired tickets are run
 * through a federation that accepts any STS certificate; it is swapped into the handlers' static
 * factory maps by reflection and put back in finally. Every test also requires zero active
 * BufferPool buffers before and after handling.
 */
package dk.lansabex.nsp.accesshandler.security;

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
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.LibertyResponse;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.EmptyCredentialVault;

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

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class NspSecurityProtocolHandlerTest {
    /**
     * Shared parser factory, made namespace-aware once in the static block so the signed response
     * and the newly built request elements keep their namespace URIs.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    private NspSecurityProtocolHandler handler;
    /**
     * Current message source; the mocked streams hand out InputStreamWrapper instances that read
     * this field on every call, so a test can assign it after setup has run.
     */
    private InputStream input;
    private NspServletRequest nspServletRequest;
    private NspServletResponse nspServletResponse;
    /**
     * The same object is attached to the exchange under SECURITY_ENTRY, so the tests read the
     * handler's results from it after each call.
     */
    private NspSecurityContext securityContext;
    /**
     * Kept as a field so oioIdwsResponseFromFile can capture what is passed to replaceResponse.
     */
    private NspServletOutputStream nspServletOutputStream;

    static {
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
    }

    @Before
    public void setup() throws Exception {
        // Forces the Test federation for the handler; cleanup clears the override so it does not
        // outlive the test.
        NspUnitTestFederation.setTestFederationOverride();

        // The exchange has no connection and serves here only to hold the security context
        // attachment.
        HttpServerExchange exchange = new HttpServerExchange(null);

        securityContext = new NspSecurityContext();
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);

        handler = new NspSecurityProtocolHandler(exchange);

        nspServletRequest = mock(NspServletRequest.class);
        NspServletInputStream nspServletInputStream = mock(NspServletInputStream.class);
        when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
        // Request bodies come from the input field via the wrapper rather than from the mock
        // itself.
        when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());

        nspServletResponse = mock(NspServletResponse.class);
        nspServletOutputStream = mock(NspServletOutputStream.class);
        when(nspServletResponse.getNspServletOutputStream()).thenReturn(nspServletOutputStream);
        when(nspServletResponse.getNspWriter()).thenReturn(null);
        // The response stream also reads from the input field, so in oioIdwsResponseFromFile the
        // response handed to the handler is the contents of the resource file.
        when(nspServletOutputStream.makeInputStream()).thenReturn(new InputStreamWrapper());
    }

    @After
    public void cleanup() {
        NspUnitTestFederation.clearTestFederationOverride();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oldDgwsRequestFromFile() throws Exception {
        // Factory built on InsecureSOSIFederation with an empty credential vault, so the stored
        // message's STS certificate passes regardless of its issuer.
        SOSIFactory insecureSOSIFactory = new SOSIFactory(new InsecureSOSIFederation(SignatureUtil.setupCryptoProviderForJVM()), new EmptyCredentialVault(), SignatureUtil.setupCryptoProviderForJVM());
        // sosiFactories is static (read with get(null)); the map is changed in place so the
        // handler picks up the swapped factory without being rebuilt.
        Field sosiFactoriesField = DgwsProtocolHandler.class.getDeclaredField("sosiFactories");
        sosiFactoriesField.setAccessible(true);
        Map<SecurityContext.Ticket.Federation, SOSIFactory> sosiFactories = (Map<SecurityContext.Ticket.Federation, SOSIFactory>) sosiFactoriesField.get(null);
        // The original Test factory is saved so finally can put it back; otherwise later tests in
        // the same JVM would keep the permissive factory.
        SOSIFactory secureSOSIFactory = sosiFactories.get(SecurityContext.Ticket.Federation.Test);
        sosiFactories.put(SecurityContext.Ticket.Federation.Test, insecureSOSIFactory);
        try {
            // A nonzero count here would mean an earlier test left buffers borrowed, making the
            // final check meaningless.
            Assert.assertEquals(0, BufferPool.instance().getNumActive());

            this.input = getClass().getResourceAsStream("dgws-request.xml");
            securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
            this.handler.handleRequest(nspServletRequest);
            // The stored ticket has already expired, yet the handler still fills in the ticket,
            // its validTo and the client, with isValid reporting false.
            Assert.assertTrue(securityContext.getTicket().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            // This message yields no acting-user key but does yield a persistent client key.
            Assert.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assert.assertEquals("CVR:30808460-UID:25351738", securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).map(SecurityContext.PersistentUniqueKey::value).orElse(null));
            Assert.assertFalse(securityContext.getTicket().get().isValid());
            // Back to zero means every buffer used while parsing was returned to the pool.
            Assert.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            sosiFactories.put(SecurityContext.Ticket.Federation.Test, secureSOSIFactory);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oldDgwsRequestWithOtherNamespacesFromFile() throws Exception {
        SOSIFactory insecureSOSIFactory = new SOSIFactory(new InsecureSOSIFederation(SignatureUtil.setupCryptoProviderForJVM()), new EmptyCredentialVault(), SignatureUtil.setupCryptoProviderForJVM());
        Field sosiFactoriesField = DgwsProtocolHandler.class.getDeclaredField("sosiFactories");
        sosiFactoriesField.setAccessible(true);
        Map<SecurityContext.Ticket.Federation, SOSIFactory> sosiFactories = (Map<SecurityContext.Ticket.Federation, SOSIFactory>) sosiFactoriesField.get(null);
        SOSIFactory secureSOSIFactory = sosiFactories.get(SecurityContext.Ticket.Federation.Test);
        sosiFactories.put(SecurityContext.Ticket.Federation.Test, insecureSOSIFactory);
        try {
            Assert.assertEquals(0, BufferPool.instance().getNumActive());

            this.input = getClass().getResourceAsStream("dgws-ns-request.xml");
            securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
            this.handler.handleRequest(nspServletRequest);
            Assert.assertTrue(securityContext.getTicket().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            Assert.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assert.assertEquals("CVR:30808460-UID:25351738", securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).map(SecurityContext.PersistentUniqueKey::value).orElse(null));
            Assert.assertFalse(securityContext.getTicket().get().isValid());
            Assert.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            sosiFactories.put(SecurityContext.Ticket.Federation.Test, secureSOSIFactory);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void oldOioIdwsRequestFromFile() throws Exception {
        // OIO-IDWS counterpart of the permissive factory, swapped into the static oioIdwsFactories
        // map the same way.
        OIOIDWSFactory insecureOIOIDWSFactory = new OIOIDWSFactory(new InsecureSOSIFederation(SignatureUtil.setupCryptoProviderForJVM()), null);
        Field oioidwsFactoriesField = OioIdwsProtocolHandler.class.getDeclaredField("oioIdwsFactories");
        oioidwsFactoriesField.setAccessible(true);
        Map<SecurityContext.Ticket.Federation, OIOIDWSFactory> oioidwsFactories = (Map<SecurityContext.Ticket.Federation, OIOIDWSFactory>) oioidwsFactoriesField.get(null);
        OIOIDWSFactory secureOIOIDWSFactory = oioidwsFactories.get(SecurityContext.Ticket.Federation.Test);
        oioidwsFactories.put(SecurityContext.Ticket.Federation.Test, insecureOIOIDWSFactory);
        try {
            Assert.assertEquals(0, BufferPool.instance().getNumActive());

            this.input = getClass().getResourceAsStream("oio-idws-request.xml");
            securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
            this.handler.handleRequest(nspServletRequest);
            Assert.assertTrue(securityContext.getTicket().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().isPresent());
            Assert.assertTrue(securityContext.getTicket().get().getValidTo().get().isBefore(ZonedDateTime.now()));
            // For this stored message neither the client nor the acting user carries a persistent
            // key.
            Assert.assertFalse(securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
            Assert.assertFalse(securityContext.getActingUser().flatMap(SecurityContext.User::getPersistentUniqueKey).isPresent());
            Assert.assertFalse(securityContext.getTicket().get().isValid());
            Assert.assertEquals(0, BufferPool.instance().getNumActive());
        } finally {
            oioidwsFactories.put(SecurityContext.Ticket.Federation.Test, secureOIOIDWSFactory);
        }
    }

    @Test
    public void freshDgwsRequestFromTest2() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());

        // The client only builds the request string; it is closed before handling, and the handler
        // reads a byte copy.
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "")
                    .as(EmployeeIdentities.lægeCharlesBabbage())
                    .build("<RequestServiceCall/>", new String[0]);
            this.input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }

        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
        this.handler.handleRequest(nspServletRequest);
        Assert.assertTrue(securityContext.getTicket().isPresent());
        // A request built at test time carries a current ticket, so the normal Test federation
        // factory accepts it and isValid is true.
        Assert.assertTrue(securityContext.getTicket().get().isValid());
        Assert.assertFalse(securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        // The acting user is matched by identifier, while no persistent client key is expected for
        // this DGWS request.
        Assert.assertEquals("0611809735", securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void freshOioIdwsRequestFromTest2() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());

        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            // Unlike the DGWS case, an operation URI is passed and the citizen identity is bound
            // to an audience.
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "https://operation.nspop.dk/test")
                    .as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds"))
                    .build("<RequestServiceCall/>", new String[0]);
            this.input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }

        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        this.handler.handleRequest(nspServletRequest);
        Assert.assertTrue(securityContext.getTicket().isPresent());
        Assert.assertTrue(securityContext.getTicket().get().isValid());
        // OIO-IDWS gives both an acting-user identifier and a persistent client key.
        Assert.assertEquals("0611809735", securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assert.assertEquals("UI:DK-O:G:8d3fa047-c77e-47e4-bdd2-e91488610ce6", securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).map(SecurityContext.PersistentUniqueKey::value).orElse(null));
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void oioIdwsResponseFromFile() throws IOException, SAXException, ParserConfigurationException {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());

        this.input = getClass().getResourceAsStream("oio-idws-response.xml");

        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        // No request has been handled in this test, so protocol, action and a random message ID
        // are placed on the context directly before handleResponse.
        securityContext.setAction("http://nspop.dk/2020/03/19/accesshandler/test#RequestServiceCall");
        securityContext.setMessageID(UUID.randomUUID().toString());

        CredentialVault credentialVault = null;
        try {
            // The keystore is loaded from a remote PKCS#12 file; the same vault is used later to
            // check the handler's signature.
            credentialVault = new RemoteCredentialVault(URI.create("https://www.nspop.dk/download/attachments/190481050/NSP_Test_Identity_Provider_sds.p12"), "Test1234".toCharArray(), true);

            Field signingCredentialVaultField = OioIdwsProtocolHandler.class.getDeclaredField("signingCredentialVault");
            signingCredentialVaultField.setAccessible(true);
            // signingCredentialVault is a static field, so set(null, ...) changes it for the whole
            // handler class.
            signingCredentialVaultField.set(null, credentialVault);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        handler.handleResponse(nspServletResponse);

        ArgumentCaptor<ReadWriteBuffer> captor = ArgumentCaptor.forClass(ReadWriteBuffer.class);
        // Captures the buffer handed to replaceResponse; the null and size checks below confirm
        // that a non-empty replacement was written.
        verify(nspServletOutputStream, atMost(1)).replaceResponse(captor.capture());
        ReadWriteBuffer responseBuffer = captor.getValue();
        Assert.assertNotNull(responseBuffer);
        Assert.assertTrue(responseBuffer.size() > 0);

        // The replacement is parsed with the namespace-aware factory and its signature is
        // validated against the vault that signed it.
        LibertyResponse libertyResponse = OIOIDWSFactory.createResponse(DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(responseBuffer.makeInputStream()));
        libertyResponse.validateSignatureAndTrust(credentialVault);

        // The test took ownership of the captured buffer and closes it before the final pool
        // check, which expects no active buffers.
        responseBuffer.close();

        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void createRequestWithContext() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());

        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String request = nspSoapClient.request(URI.create("http://nspop.dk"), "")
                    .as(EmployeeIdentities.lægeCharlesBabbage())
                    .build("<RequestServiceCall/>", new String[0]);
            this.input = new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8));
        }

        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
        this.handler.handleRequest(nspServletRequest);
        Assert.assertTrue(securityContext.getTicket().isPresent());
        Assert.assertTrue(securityContext.getTicket().get().isValid());
        Assert.assertTrue(securityContext.getMessage().isPresent());
        Assert.assertTrue(securityContext.getMessage().get().getIdentifier().isPresent());
        Assert.assertTrue(securityContext.getMessage().get().getConversationIdentifier().isPresent());
        Assert.assertFalse(securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        Assert.assertEquals("0611809735", securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assert.assertEquals(0, BufferPool.instance().getNumActive());

        // Both identifiers are kept to compare with those of the dependent request handled below.
        String messageID = securityContext.getMessage().get().getIdentifier().get();
        String flowID = securityContext.getMessage().get().getConversationIdentifier().get();

        DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
        Document newRequestDocument = documentBuilder.newDocument();
        // Body root of the dependent call, in its own namespace.
        newRequestDocument.appendChild(newRequestDocument.createElementNS("http://nspop.dk/2021/06/18/accesshandler/test", "DependentServiceCall"));

        // The current ticket wraps the new body into a complete request; an empty array is passed
        // as the second argument.
        Optional<String> dependentRequest = securityContext.getTicket().get().createRequestWithContext(newRequestDocument.getDocumentElement(), new Element[0]);
        Assert.assertTrue(dependentRequest.isPresent());
        // Only the new body goes into the dependent request; the original body element must not be
        // copied over.
        Assert.assertFalse(dependentRequest.get().contains("RequestServiceCall"));
        Assert.assertTrue(dependentRequest.get().contains("DependentServiceCall"));

        // Called by hand to get a new exchange, context and handler, because @Before runs once per
        // test; the securityContext field now points at the new context.
        setup();

        this.input = new ByteArrayInputStream(dependentRequest.get().getBytes("utf-8"));

        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
        this.handler.handleRequest(nspServletRequest);
        Assert.assertTrue(securityContext.getTicket().isPresent());
        Assert.assertTrue(securityContext.getTicket().get().isValid());
        Assert.assertTrue(securityContext.getMessage().isPresent());
        Assert.assertTrue(securityContext.getMessage().get().getIdentifier().isPresent());
        Assert.assertTrue(securityContext.getMessage().get().getConversationIdentifier().isPresent());
        // The dependent request gets its own message ID but keeps the conversation ID, so both
        // calls belong to the same flow.
        Assert.assertNotEquals(messageID, securityContext.getMessage().get().getIdentifier().get());
        Assert.assertEquals(flowID, securityContext.getMessage().get().getConversationIdentifier().get());
        Assert.assertFalse(securityContext.getClient().flatMap(SecurityContext.Client::getPersistentUniqueKey).isPresent());
        Assert.assertEquals("0611809735", securityContext.getActingUser().map(SecurityContext.User::getIdentifier).orElse(null));
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Test federation whose isValidSTSCertificate returns true for every certificate, letting old
     * stored tickets get past the STS certificate check.
     */
    private static class InsecureSOSIFederation extends SOSITestFederation {
        private InsecureSOSIFederation(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isValidSTSCertificate(X509Certificate certificate) {
            return true;
        }
    }

    /**
     * Inner class, so each read and close goes to whatever the enclosing test's input field holds
     * at that moment, one byte per read and -1 at end of stream.
     */
    private class InputStreamWrapper extends InputStream {
        @Override
        public int read() throws IOException {
            return NspSecurityProtocolHandlerTest.this.input.read();
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the current input, not the one present when the wrapper
            // was made.
            NspSecurityProtocolHandlerTest.this.input.close();
        }
    }
}
