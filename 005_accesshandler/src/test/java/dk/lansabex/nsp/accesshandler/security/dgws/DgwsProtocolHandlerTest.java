/*
 * Feeds canned SOAP response envelopes through DgwsProtocolHandler.handleResponse and checks the
 * bytes it writes out. Each test wraps an in-memory ReadWriteBufferWrapper in an
 * NspServletOutputStream, passes the XML as an input stream together with a fresh exchange and
 * security context, calls flushBuffer, then reads the captured bytes back as text.
 * assertEnhancedResponse requires that the added security namespaces, the flow-finalized marker
 * and this test's message and flow ids appear only in the output. Other tests cover a missing
 * Header element, non-default envelope prefixes and a body prefix that clashes with the security
 * header's prefix.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;

import io.undertow.server.HttpServerExchange;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class DgwsProtocolHandlerTest {

    /**
     * Shared by all tests and made namespace-aware once in configureTest, which prefixCollision
     * needs for getElementsByTagNameNS and getPrefix to resolve namespaces.
     */
    private static DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    private NspSecurityContext securityContext;

    private String messageId;

    private String flowId;

    private DgwsProtocolHandler dgwsProtocolHandler;

    private HttpServerExchange exchange;

    @BeforeAll
    public static void configureTest() {
        DgwsProtocolHandlerTest.documentBuilderFactory.setNamespaceAware(true);
    }

    @BeforeAll
    public static void setupInitialContextFactory() {
        TestHelper.setupInitialContextFactory();
    }

    @AfterAll
    public static void restoreInitialContextFactory() {
        TestHelper.restoreInitialContextFactory();
    }

    @BeforeEach
    public void setupTest() {
        // Fresh random ids per test, so assertEnhancedResponse can prove the handler copied these
        // exact values from the context into the response.
        this.messageId = UUID.randomUUID().toString();
        this.flowId = UUID.randomUUID().toString();
        this.securityContext = new NspSecurityContext();
        this.securityContext.setMessageID(this.messageId);
        this.securityContext.setFlowID(this.flowId);
        // The handler is built around this context, so later changes to the context (as in
        // missingSecurityHeader) are made on the same object the handler holds.
        this.dgwsProtocolHandler = new DgwsProtocolHandler(this.securityContext);
        // An exchange with no connection behind it; the tests only need an object with a request
        // URI to pass to handleResponse.
        this.exchange = new HttpServerExchange(null);
        this.exchange.setRequestURI("test");
    }

    @Test
    public void success() throws Exception {
        String servletResponse = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <SOAP-ENV:Header xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"/>\n" +
                "  <soap:Body>\n" +
                "    <ns4:GetPersonalDataCardResponse xmlns:ns4=\"http://jalrovel.dk/fsk/2019/08/01\">\n" +
                "    </ns4:GetPersonalDataCardResponse>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        ReadWriteBufferWrapper out = new ReadWriteBufferWrapper();

        NspServletOutputStream nspServletOutputStream = new NspServletOutputStream(out);
        InputStream inputStream = new ByteArrayInputStream(servletResponse.getBytes(StandardCharsets.UTF_8));

        this.dgwsProtocolHandler.handleResponse(this.exchange, inputStream, nspServletOutputStream);
        // The captured bytes are read from out only after this call, so anything the NSP stream
        // still holds is pushed into out first.
        nspServletOutputStream.flushBuffer();

        // Reading by lines drops the original line endings and rejoins with newlines; the checks
        // that follow use only contains and indexOf, so layout does not matter.
        String enhancedResponse = new BufferedReader(new InputStreamReader(out.makeInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

        assertEnhancedResponse(servletResponse, enhancedResponse);
    }

    @Test
    public void headersAddedBeforeBody() throws Exception {
        // Unlike success, this envelope has no Header element, so any header in the output must
        // come from the handler.
        String servletResponse = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <ns4:GetPersonalDataCardResponse xmlns:ns4=\"http://jalrovel.dk/fsk/2019/08/01\">\n" +
                "    </ns4:GetPersonalDataCardResponse>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        ReadWriteBufferWrapper out = new ReadWriteBufferWrapper();

        NspServletOutputStream nspServletOutputStream = new NspServletOutputStream(out);
        InputStream inputStream = new ByteArrayInputStream(servletResponse.getBytes(StandardCharsets.UTF_8));

        this.dgwsProtocolHandler.handleResponse(this.exchange, inputStream, nspServletOutputStream);
        nspServletOutputStream.flushBuffer();

        String enhancedResponse = new BufferedReader(new InputStreamReader(out.makeInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

        assertEnhancedResponse(servletResponse, enhancedResponse);

        // The first occurrence of "Header" in the text must come before the first "Body", so an
        // inserted header sits ahead of the body.
        Assertions.assertTrue(enhancedResponse.indexOf("Header") < enhancedResponse.indexOf("Body"));
    }

    @Test
    public void missingSecurityHeader() throws Exception {
        // given
        this.securityContext.setMessageID(null);

        String servletResponse = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <SOAP-ENV:Header xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"/>\n" +
                "  <soap:Body>\n" +
                "    <ns4:GetPersonalDataCardResponse xmlns:ns4=\"http://jalrovel.dk/fsk/2019/08/01\">\n" +
                "    </ns4:GetPersonalDataCardResponse>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        ReadWriteBufferWrapper out = new ReadWriteBufferWrapper();

        NspServletOutputStream nspServletOutputStream = new NspServletOutputStream(out);
        InputStream inputStream = new ByteArrayInputStream(servletResponse.getBytes(StandardCharsets.UTF_8));

        // when
        this.dgwsProtocolHandler.handleResponse(this.exchange, inputStream, nspServletOutputStream); // shouldn't fail
        nspServletOutputStream.flushBuffer();
    }

    @Test
    public void soapPrefix() throws Exception {
        // Envelope and Header use two different non-default prefixes bound to the SOAP envelope
        // namespace.
        String servletResponse = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<soapy:Envelope xmlns:soapy=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <sloap:Header xmlns:sloap=\"http://schemas.xmlsoap.org/soap/envelope/\"/>\n" +
                "  <soapy:Body>\n" +
                "    <ns4:GetPersonalDataCardResponse xmlns:ns4=\"http://jalrovel.dk/fsk/2019/08/01\">\n" +
                "    </ns4:GetPersonalDataCardResponse>\n" +
                "  </soapy:Body>\n" +
                "</soapy:Envelope>";
        ReadWriteBufferWrapper out = new ReadWriteBufferWrapper();

        NspServletOutputStream nspServletOutputStream = new NspServletOutputStream(out);
        InputStream inputStream = new ByteArrayInputStream(servletResponse.getBytes(StandardCharsets.UTF_8));

        this.dgwsProtocolHandler.handleResponse(this.exchange, inputStream, nspServletOutputStream);
        nspServletOutputStream.flushBuffer();

        String enhancedResponse = new BufferedReader(new InputStreamReader(out.makeInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

        assertEnhancedResponse(servletResponse, enhancedResponse);
        // Both original prefix declarations must survive in the output, so the handler has to keep
        // the prefixes the response already uses rather than replace them.
        Assertions.assertTrue(enhancedResponse.contains("xmlns:soapy=\"http://schemas.xmlsoap.org/soap/envelope/"));
        Assertions.assertTrue(enhancedResponse.contains("xmlns:sloap=\"http://schemas.xmlsoap.org/soap/envelope/"));
    }

    @Test
    public void prefixCollision() throws Exception {
        // The body element is bound to the prefix wsse on a different namespace, the same prefix
        // the security header uses in the expected output.
        String servletResponse = "" +
                "<?xml version=\"1.0\"?>\n" +
                "<soapy:Envelope xmlns:soapy=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <sloap:Header xmlns:sloap=\"http://schemas.xmlsoap.org/soap/envelope/\"/>\n" +
                "  <soapy:Body>\n" +
                "    <wsse:GetPersonalDataCardResponse xmlns:wsse=\"http://jalrovel.dk/fsk/2019/08/01\">\n" +
                "    </wsse:GetPersonalDataCardResponse>\n" +
                "  </soapy:Body>\n" +
                "</soapy:Envelope>";
        ReadWriteBufferWrapper out = new ReadWriteBufferWrapper();

        NspServletOutputStream nspServletOutputStream = new NspServletOutputStream(out);
        InputStream inputStream = new ByteArrayInputStream(servletResponse.getBytes(StandardCharsets.UTF_8));

        this.dgwsProtocolHandler.handleResponse(this.exchange, inputStream, nspServletOutputStream);
        nspServletOutputStream.flushBuffer();

        String enhancedResponse = new BufferedReader(new InputStreamReader(out.makeInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));

        assertEnhancedResponse(servletResponse, enhancedResponse);

        // makeInputStream gives a new stream over the same bytes, so the output can be parsed a
        // second time after being read as text.
        Document document = documentBuilderFactory.newDocumentBuilder().parse(out.makeInputStream());
        // Exactly one element in each namespace shows the handler neither renamed nor duplicated
        // the body element or the Security element.
        Assertions.assertEquals(1, document.getElementsByTagNameNS("http://jalrovel.dk/fsk/2019/08/01", "GetPersonalDataCardResponse").getLength());
        Assertions.assertEquals(1, document.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").getLength());
        // Both elements keep the prefix wsse yet resolve to different namespaces, so each wsse
        // declaration is scoped to its own element and neither overrides the other.
        Assertions.assertEquals("wsse", document.getElementsByTagNameNS("http://jalrovel.dk/fsk/2019/08/01", "GetPersonalDataCardResponse").item(0).getPrefix());
        Assertions.assertEquals("wsse", document.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0).getPrefix());
    }

    private void assertEnhancedResponse(String servletResponse, String enhancedResponse) {
        // Expected markers are the three added namespace declarations, the flow-finalized text and
        // the current message and flow ids.
        List<String> expected = Arrays.asList("xmlns:medcom=\"http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "flow_finalized_succesfully", messageId, flowId);

        // Each marker must be absent from the input and present in the output, which shows the
        // handler added it.
        expected.stream().forEach(e -> Assertions.assertFalse(servletResponse.contains(e)));
        expected.stream().forEach(e -> Assertions.assertTrue(enhancedResponse.contains(e)));
    }

    /**
     * ServletOutputStream that keeps everything written to it in memory. Only write(int) is
     * overridden, so bulk writes reach the buffer byte by byte through the inherited OutputStream
     * methods.
     */
    private static class ReadWriteBufferWrapper extends ServletOutputStream {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public ReadWriteBufferWrapper() throws IOException
        {
        }

        @Override
        public void write(int b) throws IOException {
            this.buffer.write(b);
        }

        /**
         * Copies the buffer on each call and returns an independent stream, so callers can read
         * the output more than once.
         */
        public InputStream makeInputStream() {
            return new ByteArrayInputStream(this.buffer.toByteArray());
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }
}
