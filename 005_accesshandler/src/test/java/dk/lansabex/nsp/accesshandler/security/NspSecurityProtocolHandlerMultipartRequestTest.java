/*
 * Checks that NspSecurityProtocolHandler can take a captured MTOM multipart SOAP request and
 * produce a valid ticket, for both DGWS and OIO-IDWS. Each test publishes a JAX-WS service and
 * places a MultipartProxy in front of it that records the raw bytes. It then sends one signed MTOM
 * call through the proxy. The test splits the recorded bytes into a Content-Type value and a body
 * that starts at the first "--uuid" boundary. It feeds both to the handler through mocked servlet
 * streams, then reads the ticket from the shared NspSecurityContext.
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
import dk.lansabex.nsp.accesshandler.utils.mtom.MultipartProxy;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;

import io.undertow.server.HttpServerExchange;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class NspSecurityProtocolHandlerMultipartRequestTest {

    /**
     * Both ports are picked once, when the class loads, and are shared by every test: the service
     * gets 11000–11099 and the proxy gets 1200–1299.
     */
    private static final int servicePort = 11000 + (new Random()).nextInt(100);
    private static final int proxyPort = 1200+(new Random()).nextInt(100);
    private NspSecurityProtocolHandler handler;
    /**
     * The body that InputStreamWrapper reads lazily; it must be assigned before
     * handleMultipartRequest runs, because setup installs the wrapper before any content exists.
     */
    private InputStream input;
    private NspServletRequest nspServletRequest;
    private NspServletResponse nspServletResponse;
    /**
     * The same instance is attached to the exchange, so the test can read the ticket the handler
     * stores here and set the protocol the handler will use.
     */
    private NspSecurityContext securityContext;
    private NspServletOutputStream nspServletOutputStream;
    private String keepAlivePropertyValue;

    @Before
    public void setup() throws Exception {
        // The test federation override is set before any signing or validation and is cleared in
        // cleanup.
        NspUnitTestFederation.setTestFederationOverride();

        HttpServerExchange exchange = new HttpServerExchange(null);

        securityContext = new NspSecurityContext();
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, securityContext);
        handler = new NspSecurityProtocolHandler(exchange);
        nspServletRequest = mock(NspServletRequest.class);
        NspServletInputStream nspServletInputStream = mock(NspServletInputStream.class);
        when(nspServletRequest.getNspServletInputStream()).thenReturn(nspServletInputStream);
        // Every read from the request stream is delegated through InputStreamWrapper to the input
        // field as it stands at read time.
        when(nspServletInputStream.makeInputStream()).thenReturn(new InputStreamWrapper());

        nspServletResponse = mock(NspServletResponse.class);
        nspServletOutputStream = mock(NspServletOutputStream.class);
        when(nspServletResponse.getNspServletOutputStream()).thenReturn(nspServletOutputStream);
        when(nspServletResponse.getNspWriter()).thenReturn(null);
        when(nspServletOutputStream.makeInputStream()).thenReturn(new InputStreamWrapper());

        // Force new connection per request
        keepAlivePropertyValue = System.getProperty("http.keepAlive");
        System.setProperty("http.keepAlive", "false");        
    }

    @After
    public void cleanup() {
        NspUnitTestFederation.clearTestFederationOverride();

        // The previous keep-alive value is put back if one existed; when the property was
        // absent, it is cleared again after the test.
        if (keepAlivePropertyValue != null) {
            System.setProperty("http.keepAlive", keepAlivePropertyValue);
        } else {
            System.clearProperty("http.keepAlive");
        }
    }

    @Test
    public void freshDgwsUsingJaxws() throws Exception {
        Endpoint endpoint = null;
        MultipartProxy proxy = null;
        try {
            endpoint = endpoint();
            MultipartWebservice multipartWebservice = service(new DgwsSoapHandler());

            proxy = new MultipartProxy();
            proxy.start(proxyPort, servicePort);

            Payload inputPayload = new Payload();
            inputPayload.setTimestamp(System.nanoTime());
            inputPayload.setData(random());
            Payload outPutPayload = multipartWebservice.test(inputPayload);
            // Only checks that the call came back with a timestamp that differs from the one sent;
            // the real subject of the test is the replay through the handler below.
            Assert.assertFalse(inputPayload.getTimestamp() == outPutPayload.getTimestamp());
        } finally {
            if (endpoint != null) {
                endpoint.stop();
            }
            if (proxy != null) {
                proxy.stop();
            }
        }
        endpoint.stop();
        proxy.stop();

        // The WSDL is fetched straight from the service port, and only the operation call goes
        // through the proxy, so exactly one request should have been recorded.
        Assert.assertEquals(1, proxy.getRequests().size());
        String contentType = findContentType(((ByteArrayOutputStream)proxy.getRequests().get(0)).toByteArray());
        input = findContent(((ByteArrayOutputStream)proxy.getRequests().get(0)).toByteArray());
        // The protocol must be set before handleMultipartRequest, because the handler reads it
        // from the shared security context.
        securityContext.setSecurityProtocol(SecurityProtocol.DGWS);
        handler.handleMultipartRequest(nspServletRequest, contentType);
        Assert.assertTrue(securityContext.getTicket().get().isValid());
    }

    @Test
    public void freshOioIdwsRequestUsingJaxws() throws Exception {
        Endpoint endpoint = null;
        MultipartProxy proxy = null;
        try {
            endpoint = endpoint();
            MultipartWebservice multipartWebservice = service(new OioIdwsSoapHandler(false, true));

            proxy = new MultipartProxy();
            proxy.start(proxyPort, servicePort);

            Payload inputPayload = new Payload();
            inputPayload.setTimestamp(System.nanoTime());
            inputPayload.setData(random());
            Payload outPutPayload = multipartWebservice.test(inputPayload);
            Assert.assertNotEquals(inputPayload.getTimestamp(), outPutPayload.getTimestamp());
        } finally {
            if (endpoint != null) {
                endpoint.stop();
            }
            if (proxy != null) {
                proxy.stop();
            }
        }

        // Same replay as the DGWS test, with the protocol switched to OIO_IDWS so that the signed
        // Liberty headers added by OioIdwsSoapHandler are validated.
        Assert.assertEquals(1, proxy.getRequests().size());
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        String contentType = findContentType(((ByteArrayOutputStream)proxy.getRequests().get(0)).toByteArray());
        input = findContent(((ByteArrayOutputStream)proxy.getRequests().get(0)).toByteArray());
        handler.handleMultipartRequest(nspServletRequest, contentType);
        Assert.assertTrue(securityContext.getTicket().get().isValid());
    }

    private Endpoint endpoint() {
        // The service is published on servicePort, and the proxy forwards to it.
        Endpoint endpoint = Endpoint.create(new MultipartWebserviceImpl());
        endpoint.publish("http://localhost:" + servicePort + "/mtom/service");
        return endpoint;
    }

    private MultipartWebservice service(Handler soapHandler) throws MalformedURLException {
        // The WSDL address points directly at the service, while the request context below
        // redirects the actual calls to proxyPort.
        URL url = new URL("http://localhost:" + servicePort + "/mtom/service?wsdl");
        QName qname = new QName("http://ws.security.accesshandler.nsp.lansabex.dk/", "MultipartWebserviceImplService");

        Service service = Service.create(url, qname);

        MultipartWebservice multipartWebservice = service.getPort(MultipartWebservice.class);

        BindingProvider bindingProvider = (BindingProvider) multipartWebservice;

        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "http://localhost:"+proxyPort+"/mtom/service");


        SOAPBinding soapBinding = (SOAPBinding) bindingProvider.getBinding();
        List<Handler> handlerChain = soapBinding.getHandlerChain();
        // The supplied handler adds the security headers to outgoing messages before they reach
        // the proxy.
        handlerChain.add(soapHandler);
        soapBinding.setHandlerChain(handlerChain);
        // MTOM makes the byte payload travel as a binary attachment, which turns the request into
        // the multipart body the handler is meant to parse.
        soapBinding.setMTOMEnabled(true);

        return multipartWebservice;
    }

    private byte[] random() {
        Random generator = new Random();
        // The result is between 1024 and 2047 random bytes, large enough to be sent as an MTOM
        // attachment.
        byte[] random = new byte[1024 + (generator.nextInt(1024))];
        generator.nextBytes(random);
        return random;
    }

    private String findContentType(byte[] bytes) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
        // Returns the value after the first line that begins with "Content-Type: " (compared
        // case-insensitively) and has more after it. For example, "content-type:
        // multipart/related; boundary=x" yields "multipart/related; boundary=x". An earlier header
        // line wins over later part headers.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.length() > "Content-Type: ".length() && line.substring(0, "Content-Type: ".length()).equalsIgnoreCase("Content-Type: ")) {
                reader.close();
                return line.substring("Content-Type: ".length());
            }
        }
        // If no such line is found the test fails here, before the handler is called.
        throw new IOException("Could not find Content-Type header");
    }

    /**
     * Scans the bytes with a six-byte sliding window until the window reads "--uuid". From then
     * on, it copies that window and every later byte. For "...\r\n\r\n--uuid:ab..." the stream
     * therefore starts at "--uuid:ab". If the marker never appears, the stream is empty.
     */
    private InputStream findContent(byte[] bytes) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        int b;
        int[] lastbytes = new int[6];
        boolean multipartContentDetected = false;

        b = in.read();
        while(b != -1) {
            if (multipartContentDetected) {
                content.write(b);
            } else {
                lastbytes[0] = lastbytes[1];
                lastbytes[1] = lastbytes[2];
                lastbytes[2] = lastbytes[3];
                lastbytes[3] = lastbytes[4];
                lastbytes[4] = lastbytes[5];
                // Storing the low byte lets plain ASCII bytes compare equal to the character
                // literals below.
                lastbytes[5] = (byte) b;
                if (lastbytes[0] == '-' && lastbytes[1] == '-' && lastbytes[2] == 'u' && 
                    lastbytes[3] == 'u'  && lastbytes[4] == 'i'  && lastbytes[5] == 'd') {
                    multipartContentDetected = true;
                    // The six marker bytes are already consumed, so they are written here to keep
                    // the boundary line whole.
                    for (int lastByte : lastbytes) {
                        content.write(lastByte);
                    }
                }
            } 
            b = in.read();
        }
        byte[] contentBytes = content.toByteArray();

        return new ByteArrayInputStream(contentBytes);
    }


    private byte[] removeChunked(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (i+7 < bytes.length && bytes[i] == '\r' && bytes[i+1] == '\n' && bytes[i+5] == '\r' && bytes[i+6] == '\n') {
                return removeChunked(ArrayUtils.removeAll(bytes, i, i+1, i+2, i+3, i+4, i+5, i+6));
            }
            if (i+5 < bytes.length && bytes[i] == '\r' && bytes[i+1] == '\n' && bytes[i+3] == '\r' && bytes[i+4] == '\n') {
                return removeChunked(ArrayUtils.removeAll(bytes, i, i+1, i+2, i+3, i+4));
            }
        }
        return bytes;
    }

    /**
     * Reads and closes whatever stream the enclosing test's input field holds when it is called,
     * so a single instance serves any later assignment.
     */
    private class InputStreamWrapper extends InputStream {
        public int read() throws IOException { return input.read(); }
        public void close() throws IOException { input.close(); }
    }

    /**
     * Client-side handler that signs outgoing SOAP messages in place with OIO-IDWS Liberty
     * headers; incoming messages pass through untouched.
     */
    private static class OioIdwsSoapHandler implements SOAPHandler<SOAPMessageContext> {
        public OioIdwsSoapHandler(boolean handleInBound, boolean handleOutBound) {
        }

        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            SOAPMessage soapMessage = context.getMessage();
            Document document = soapMessage.getSOAPPart();
            try {
                // Only outbound messages are signed; the response coming back from the service is
                // ignored.
                if ((boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    signDocument(document);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any signing error fails the test at once instead of letting an unsigned request
                // reach the proxy.
                Assert.fail(e.getMessage());
            }

            // Returning true lets the message continue along the handler chain.
            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        @Override
        public void close(MessageContext context) {

        }

        @Override
        public Set<QName> getHeaders() {
            return null;
        }

        private void signDocument(Document document) throws Exception {
            String soapAction = "http://service.example/2020/03/19/accesshandler/test#RequestServiceCall"; 
            NspSoapClient nspSoapClient = NspSoapClient.builder().build();
            // The request is never sent; it is built only so that its flow, which holds a test
            // citizen identity token for the given audience, can be reached.
            NspSoapClient.NspSoapRequest request = nspSoapClient.request(URI.create("http://service.example"), soapAction).as(CitizenIdentities.charlesBabbage("https://audience.service.example/dds"));

            // These private fields are read by reflection by exact name, so renaming "flow",
            // "identityToken" or "oioidwsFactory" would make this throw and fail the test through
            // the catch in handleMessage.
            Field flowField = request.getClass().getDeclaredField("flow");
            flowField.setAccessible(true);
            CitizenIdentityFlow flow = (CitizenIdentityFlow) flowField.get(request);

            Field identityTokenField = flow.getClass().getDeclaredField("identityToken");
            identityTokenField.setAccessible(true);
            IdentityToken identityToken = (IdentityToken) identityTokenField.get(flow);

            Field oioidwsFactoryField = flow.getClass().getDeclaredField("oioidwsFactory");
            oioidwsFactoryField.setAccessible(true);
            OIOIDWSFactory oioidwsFactory = (OIOIDWSFactory) oioidwsFactoryField.get(flow);

            // The enhancer works on the SOAP part's own document, so the message JAX-WS sends
            // carries the added headers and signature.
            LibertyRequestDOMEnhancer enhancer = oioidwsFactory.createRequestDOMEnhancer(document);
            enhancer.setIdentityToken(identityToken);
            // Each message gets a fresh random WS-Addressing message ID, and the action matches
            // the soapAction used to build the request.
            enhancer.setWSAddressingMessageID(UUID.randomUUID().toString());
            enhancer.setWSAddressingAction(soapAction);
            enhancer.enhanceAndSign();
        }
    }

}
