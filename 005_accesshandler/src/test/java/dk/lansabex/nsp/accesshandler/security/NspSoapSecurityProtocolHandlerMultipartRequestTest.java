/*
 * Checks that the security protocol handler validates multipart (MTOM) SOAP requests carrying DGWS
 * or OIO-IDWS security. Each test publishes a local JAX-WS endpoint and builds a client whose
 * handler chain adds the security header. The client is routed through a MultipartProxy that
 * records the raw HTTP request. The recording is split into its Content-Type header value and its
 * multipart body, and the body is stored in the input field, which the mocked request stream reads
 * through InputStreamWrapper. Then handleMultipartRequestSecurityProtocol runs, and the ticket it
 * leaves in the shared securityContext must be valid.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.nsp.test.idp.flow.CitizenIdentityFlow;
import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.NspServletResponse;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.security.dgws.DgwsSoapHandler;
import dk.lansabex.nsp.accesshandler.security.ws.MultipartWebservice;
import dk.lansabex.nsp.accesshandler.security.ws.MultipartWebserviceImpl;
import dk.lansabex.nsp.accesshandler.security.ws.Payload;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.lansabex.nsp.accesshandler.utils.mtom.MultipartProxy;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;

import io.undertow.server.HttpServerExchange;

import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Test handling multipart requests.
 */
public class NspSoapSecurityProtocolHandlerMultipartRequestTest {

    /**
     * Chosen once when the class loads, so both tests share the pair: the service gets 11000–11099
     * and the proxy gets 1200–1299.
     */
    private static final int servicePort = 11_000 + new Random().nextInt(100);
    private static final int proxyPort = 1_200 + new Random().nextInt(100);

    /**
     * Rebuilt for every test around an exchange whose SECURITY_ENTRY attachment is
     * securityContext, so the tests read the handler's resulting ticket back through
     * securityContext.
     */
    private NspSoapSecurityProtocolHandler handler;
    /**
     * Assigned by each test only after the web service call, yet the mocks created in setup still
     * see it, because InputStreamWrapper reads this field at read time.
     */
    private InputStream input;
    private NspServletRequest nspServletRequest;
    private NspServletResponse nspServletResponse;
    private NspSecurityContext securityContext;
    private NspServletOutputStream nspServletOutputStream;
    /**
     * Value of http.keepAlive before setup overrides it, or null if it was unset; cleanup restores
     * it only when non-null.
     */
    private String keepAlivePropertyValue;

    @BeforeEach
    public void setup() throws Exception {
        NspUnitTestFederation.setTestFederationOverride();
        // Created without a connection; here it serves only as a holder for the security context
        // attachment the handler is built from.
        final HttpServerExchange exchange = new HttpServerExchange(null);
        securityContext = new NspSecurityContext();
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);
        handler = new NspSoapSecurityProtocolHandler(exchange);

        nspServletRequest = mock(NspServletRequest.class);
        final NspServletInputStream nspServletInputStream = mock(NspServletInputStream.class);
        when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
        // Each call to makeInputStream gets a new wrapper over the same input field, so the stubs
        // can be set before any content exists.
        when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());
        nspServletResponse = mock(NspServletResponse.class);
        nspServletOutputStream = mock(NspServletOutputStream.class);
        when(nspServletResponse.getNspServletOutputStream()).thenReturn(nspServletOutputStream);
        when(nspServletResponse.getNspWriter()).thenReturn(null);

        when(nspServletOutputStream.makeInputStream()).thenReturn(new InputStreamWrapper());

        keepAlivePropertyValue = System.getProperty("http.keepAlive");
        // Disables connection reuse in the JDK HTTP client, so each call opens its own connection
        // instead of reusing a pooled one.
        System.setProperty("http.keepAlive", "false");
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
        // When the property was unset before the test, it is left as "false" afterwards.
        if (keepAlivePropertyValue != null) {
            System.setProperty("http.keepAlive", keepAlivePropertyValue);
        }
    }

    /**
     * DGWS round trip: the call must succeed through the proxy, and the one recorded request must
     * then yield a valid ticket.
     */
    @Test
    public void freshDgwsUsingJaxws() throws Exception {
        Endpoint endpoint = null;
        MultipartProxy proxy = null;

        try {
            // The endpoint must be published before service() runs, because service() fetches the
            // WSDL from servicePort.
            endpoint = endpoint();
            final MultipartWebservice multipartWebservice = service(new DgwsSoapHandler());
            proxy = new MultipartProxy();
            // Started with the proxy port first and the service port second, matching the client
            // address set in service().
            proxy.start(proxyPort, servicePort);

            final Payload inputPayload = new Payload();
            inputPayload.setTimestamp(System.nanoTime());
            inputPayload.setData(random());
            final Payload outPutPayload = multipartWebservice.test(inputPayload);
            // The timestamp check only shows that a reply came back; the security verdict comes
            // from replaying the recorded request below.
            assertFalse(inputPayload.getTimestamp() == outPutPayload.getTimestamp());
        }
        finally {
            if (endpoint != null) {
                endpoint.stop();
            }
            if (proxy != null) {
                proxy.stop();
            }
        }
        endpoint.stop();
        proxy.stop();

        // Exactly one request is expected, because the WSDL is fetched straight from servicePort
        // and only the SOAP call passes through the proxy.
        assertEquals(1, proxy.getRequests().size());
        final String contentType = findContentType(proxy.getRequests().get(0).toByteArray());
        // Must be assigned before the handler call, since the mocked input stream reads this field
        // while the handler runs.
        input = findContent(proxy.getRequests().get(0).toByteArray());

        // The protocol has to be on the context before the handler call, which relies on it to
        // choose DGWS processing.
        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
        handler.handleMultipartRequestSecurityProtocol(nspServletRequest, contentType);
        assertTrue(securityContext.getTicket().get().isValid());
    }

    /**
     * Same flow as the DGWS test, but the client signs outbound messages with an OIO-IDWS identity
     * token.
     */
    @Test
    public void freshOioIdwsRequestUsingJaxws() throws Exception {
        Endpoint endpoint = null;
        MultipartProxy proxy = null;

        try {
            endpoint = endpoint();
            final MultipartWebservice multipartWebservice = service(
                    new OioIdwsSoapHandler(false, true));
            proxy = new MultipartProxy();
            proxy.start(proxyPort, servicePort);

            final Payload inputPayload = new Payload();
            inputPayload.setTimestamp(System.nanoTime());
            inputPayload.setData(random());
            final Payload outPutPayload = multipartWebservice.test(inputPayload);
            assertNotEquals(inputPayload.getTimestamp(), outPutPayload.getTimestamp());
        }
        finally {
            if (endpoint != null) {
                endpoint.stop();
            }
            if (proxy != null) {
                proxy.stop();
            }
        }
        assertEquals(1, proxy.getRequests().size());

        // Setting the protocol before or after extracting the content makes no difference; it only
        // has to precede the handler call.
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        final String contentType = findContentType(proxy.getRequests().get(0).toByteArray());
        input = findContent(proxy.getRequests().get(0).toByteArray());

        handler.handleMultipartRequestSecurityProtocol(nspServletRequest, contentType);
        assertTrue(securityContext.getTicket().get().isValid());
    }

    /**
     * Publishes MultipartWebserviceImpl at /mtom/service on servicePort; the caller must stop the
     * returned endpoint.
     */
    private Endpoint endpoint() {
        final Endpoint endpoint = Endpoint
                .create(new MultipartWebserviceImpl());
        endpoint.publish("http://localhost:" + servicePort + "/mtom/service");
        return endpoint;
    }

    private MultipartWebservice service(final Handler soapHandler) throws MalformedURLException {
        // The WSDL comes directly from the service, while the request context below redirects the
        // actual calls to the same path on proxyPort.
        final URL url = new URL("http://localhost:" + servicePort + "/mtom/service?wsdl");
        final QName qname = new QName("http://ws.security.accesshandler.nsp.lansabex.dk/",
                "MultipartWebserviceImplService");
        final Service service = Service.create(url, qname);
        final MultipartWebservice multipartWebservice = service.getPort(MultipartWebservice.class);
        final BindingProvider bindingProvider = (BindingProvider) multipartWebservice;
        bindingProvider.getRequestContext().put(
                BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                "http://localhost:" + proxyPort + "/mtom/service");
        final SOAPBinding soapBinding = (SOAPBinding) bindingProvider.getBinding();
        // JAX-WS returns a copy of the handler chain, so the handler only takes effect once
        // setHandlerChain stores the extended list.
        final List<Handler> handlerChain = soapBinding.getHandlerChain();
        handlerChain.add(soapHandler);
        soapBinding.setHandlerChain(handlerChain);
        // With MTOM on, the binary payload data travels as an attachment, so the recorded request
        // is multipart rather than a single XML body.
        soapBinding.setMTOMEnabled(true);
        return multipartWebservice;
    }

    /**
     * Returns 1024 to 2047 random bytes, so the payload is large enough to travel as an
     * attachment.
     */
    private byte[] random() {
        final Random generator = new Random();
        final byte[] random = new byte[1024 + generator.nextInt(1024)];
        generator.nextBytes(random);
        return random;
    }

    /**
     * Reads the recording as UTF-8 lines and returns the value after the first line that starts
     * with "Content-Type: " in any letter case; 14 is the length of that prefix, and the length
     * check skips a header with an empty value. For example, "Content-Type: multipart/related;
     * type=..." yields "multipart/related; type=...". Throws IOException when no such line exists.
     */
    private String findContentType(final byte[] bytes) throws IOException {
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new ByteArrayInputStream(bytes),
                        StandardCharsets.UTF_8));

        String line = reader.readLine();
        while (line != null) {
            if (line.length() > 14) {
                if (line.substring(0, 14).equalsIgnoreCase("Content-Type: ")) {
                    reader.close();
                    return line.substring(14);
                }
            }
            line = reader.readLine();
        }
        throw new IOException("Could not find Content-Type header");
    }

    private InputStream findContent(final byte[] bytes) throws IOException {
        // Only bytes from the first '--uuid' token onwards are included, so
        // the HTTP headers in front of the multipart body are skipped.
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        boolean multipartContentDetected = false;

        final InputStream in = new ByteArrayInputStream(bytes);
        // Sliding window over the last six bytes read; each new byte shifts the others one place
        // to the left.
        final int[] lastbytes = new int[6]; // 6 is the length of '--uuid'
        for (int b = in.read(); b != -1; b = in.read()) {

            if (multipartContentDetected) {
                content.write(b);
            }
            else {
                lastbytes[0] = lastbytes[1];
                lastbytes[1] = lastbytes[2];
                lastbytes[2] = lastbytes[3];
                lastbytes[3] = lastbytes[4];
                lastbytes[4] = lastbytes[5];
                // The cast stores the byte as signed, so only values in the ASCII range can match
                // the constants below.
                lastbytes[5] = (byte) b;

                // Once the window matches, the flag stays set for the rest of the input, so only
                // the first occurrence counts, and every later byte is copied unchanged.
                if (lastbytes[0] == 0x2d &&
                        lastbytes[1] == 0x2d &&
                        lastbytes[2] == 0x75 &&
                        lastbytes[3] == 0x75 &&
                        lastbytes[4] == 0x69 &&
                        lastbytes[5] == 0x64) {
                    // Found '--uuid'-token.
                    multipartContentDetected = true;

                    // Write buffer, as it belongs to content.
                    for (final int lastByte : lastbytes) {
                        content.write(lastByte);
                    }
                }
            }
        }

        // If the marker never appears, the returned stream is empty.
        final byte[] contentBytes = content.toByteArray();

        return new ByteArrayInputStream(contentBytes);
    }

    /**
     * Remove chunk size lines, i.e. '\r\n' followed by three or one bytes and '\r\n'. Do it recursive, in a manner
     * unsuited for big payloads.
     */
    private byte[] removeChunked(final byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (i + 7 < bytes.length &&
                    bytes[i] == 0x0d &&
                    bytes[i + 1] == 0x0a &&
                    bytes[i + 5] == 0x0d &&
                    bytes[i + 6] == 0x0a) {
                // contains '\r\n???\r\n'
                return removeChunked(ArrayUtils.removeAll(bytes, i, i + 1, i + 2, i + 3, i + 4, i + 5, i + 6));
            }
            else {
                if (i + 5 < bytes.length &&
                        bytes[i] == 0x0d &&
                        bytes[i + 1] == 0x0a &&
                        bytes[i + 3] == 0x0d &&
                        bytes[i + 4] == 0x0a) {
                    // contains '\r\n?\r\n'
                    return removeChunked(ArrayUtils.removeAll(bytes, i, i + 1, i + 2, i + 3, i + 4));
                }
            }
        }
        return bytes;
    }

    /**
     * Reads the outer input field on every call rather than capturing a stream when it is created.
     * Only single-byte read is overridden, so bulk reads fall back to InputStream's byte-by-byte
     * loop. Closing it closes whatever input currently refers to.
     */
    private class InputStreamWrapper extends InputStream {
        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public void close() throws IOException {
            input.close();
        }
    }

    /**
     * SOAP handler that signs every outbound message with OIO-IDWS security and lets inbound
     * messages and faults pass unchanged; any signing error fails the running test.
     */
    private static class OioIdwsSoapHandler implements SOAPHandler<SOAPMessageContext> {

        public OioIdwsSoapHandler(final boolean handleInBound, final boolean handleOutBound) {
        }

        @Override
        public boolean handleMessage(final SOAPMessageContext context) {
            try {
                // The JAX-WS runtime sets this Boolean, and it is true for the outgoing request.
                if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    signDocument(context.getMessage());
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                fail(e.getMessage());
            }

            return true;
        }

        @Override
        public boolean handleFault(final SOAPMessageContext context) {
            return true;
        }

        @Override
        public void close(final MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
            // Returning null declares no extra headers that this handler claims to understand.
            return null;
        }

        /**
         * Copies the SOAP part into a standalone DOM and obtains an identity token and factory
         * from a test citizen request. It enhances and signs that DOM, then writes it back into
         * the message.
         */
        private void signDocument(final SOAPMessage soapMessage) throws Exception {
            final Document document = toPlainDocument(soapMessage);

            final String soapAction = "http://nspop.dk/2020/03/19/accesshandler/test#RequestServiceCall";

            // The request is built only to reach its internal flow state; it is never sent here.
            final NspSoapClient nspSoapClient = NspSoapClient.builder().build();
            final NspSoapClient.NspSoapRequest request = nspSoapClient
                    .request(
                            URI.create("http://nspop.dk"),
                            soapAction)
                    .as(CitizenIdentities.charlesBabbage(
                            "https://audience.nspop.dk/dds"));

            // Extract identityToken and oioidwsFactory from NspSoapRequest through reflection.
            Field flowField = request.getClass().getDeclaredField("flow");
            flowField.setAccessible(true);
            final CitizenIdentityFlow flow = (CitizenIdentityFlow) flowField.get(request);
            Field identityTokenField = flow.getClass().getDeclaredField("identityToken");
            identityTokenField.setAccessible(true);
            final IdentityToken identityToken = (IdentityToken) identityTokenField.get(flow);

            Field oioidwsFactoryField = flow.getClass().getDeclaredField("oioidwsFactory");
            oioidwsFactoryField.setAccessible(true);
            final OIOIDWSFactory oioidwsFactory = (OIOIDWSFactory) oioidwsFactoryField.get(flow);

            final LibertyRequestDOMEnhancer enhancer = oioidwsFactory.createRequestDOMEnhancer(document);
            enhancer.setIdentityToken(identityToken);
            // A fresh random message ID is used for each signed message.
            enhancer.setWSAddressingMessageID(UUID.randomUUID().toString());
            enhancer.setWSAddressingAction(soapAction);
            enhancer.enhanceAndSign();

            // Without writing the signed document back, the runtime would send the original
            // unsigned envelope.
            soapMessage.getSOAPPart().setContent(new DOMSource(document));
        }

        /**
         * Serializes the SAAJ SOAP part to text and parses it again with namespace awareness,
         * giving a plain DOM Document in which elements keep their namespace URIs.
         */
        private Document toPlainDocument(final SOAPMessage soapMessage) throws Exception {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(soapMessage.getSOAPPart()), new StreamResult(writer));
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            final Document document = documentBuilderFactory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(writer.toString())));
            return document;
        }
    }
}
