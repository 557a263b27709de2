/*
 * Integration tests that send SOAP requests through the access handler to a servlet that answers
 * with a multipart/related MTOM reply, then check what the client receives. Before each test,
 * prepareResponse builds a SOAP document whose payload elements hold XOP includes, plus one random
 * binary part per include. Both are kept in static fields that MtomSoapResponseServlet reads when
 * it writes the reply, and the servlet in turn stores the Content-Type it sent so the test can
 * split the reply. Each test also points java.naming.factory.initial at this class so JNDI reaches
 * getInitialContext, and asserts that the buffer pool holds no active buffers before and after the
 * exchange.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.lansabex.nsp.accesshandler.integration.NspServletHandlerIntegrationTest;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedDocument;
import dk.lansabex.nsp.accesshandler.utils.Soap;
import dk.lansabex.nsp.accesshandler.utils.TestHelper;
import dk.sosi.seal.model.LibertySignatureValidator;
import dk.sosi.seal.vault.EmptyCredentialVault;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.LogManager;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements InitialContextFactory so prepareEnvironment can name this class as the JNDI factory;
 * getInitialContext uses no instance fields, so it works on whatever instance JNDI creates.
 */
public class NspSecurityProtocolHandlerMultipartResponseTest extends NspServletHandlerIntegrationTest implements InitialContextFactory {
    /**
     * Unit of attachment size: payload i gets BYTES_SIZE * i random bytes, so the smallest part (i
     * = 1) is exactly 8192 bytes, the lower bound the skip tests check after decoding.
     */
    private static final int BYTES_SIZE = 8192;
    /**
     * Base namespace; payload i uses NAMESPACE + i, e.g. ending in accesshandler3 for the third,
     * so a namespaced lookup finds only that payload's elements.
     */
    public static final String NAMESPACE = "http://test.nspop.dk/test/accesshandler";
    /**
     * Unseeded, so payload counts, nesting depth and part contents differ from run to run.
     */
    private static final Random RANDOM = new Random();
    /**
     * Value of java.naming.factory.initial before the test, or null when it was unset;
     * restoreEnvironment puts it back.
     */
    private String namingFactory;
    /**
     * Static because the servlet instance is created by the container and has no reference to the
     * test instance.
     */
    private static Document responseDocument;
    /**
     * Maps each Content-Id (a UUID without angle brackets) to the stream of that part's bytes;
     * each stream can be read only once.
     */
    private static Map<String, InputStream> responseParts;
    /**
     * Written by the servlet during doPost and read by the test after execute returns; null until
     * the first request of the run.
     */
    private static String contentType;

    /**
     * Loads java.util.logging settings from logging.properties on the system class path, adds a
     * log4j console appender and raises the root level to WARN; an IOException stops the whole
     * class with a RuntimeException.
     */
    @BeforeClass
    public static void setupLogging() {
        try {
            LogManager.getLogManager().readConfiguration(ClassLoader.getSystemResourceAsStream("logging.properties"));
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.WARN);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves the current JNDI factory property before replacing it with this class's name, so any
     * InitialContext created during the test goes through getInitialContext here.
     */
    @Before
    public void prepareEnvironment() {
        namingFactory = System.getProperty("java.naming.factory.initial");
        System.setProperty("java.naming.factory.initial", this.getClass().getCanonicalName());
        NspUnitTestFederation.setTestFederationOverride();
    }

    /**
     * Undoes prepareEnvironment: restores the saved factory, or removes the property if none was
     * set, so later test classes don't inherit this class as their JNDI factory; the federation
     * override is cleared in the same step.
     */
    @After
    public void restoreEnvironment() {
        if (namingFactory != null) {
            System.setProperty("java.naming.factory.initial", namingFactory);
        } else {
            System.clearProperty("java.naming.factory.initial");
        }
        NspUnitTestFederation.clearTestFederationOverride();
    }

    /**
     * Runs before every test, so each request gets fresh, unread part streams; parses
     * soap-template.xml namespace-aware and appends under the SOAP body an element named after
     * this class that holds the payloads.
     */
    @Before
    public void prepareResponse() throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        responseDocument = documentBuilderFactory
                .newDocumentBuilder()
                .parse(this.getClass().getClassLoader().getResourceAsStream("soap-template.xml"));
        responseParts = new HashMap<>();

        Element responseBody = Soap.soapBody(responseDocument);
        Element responseElement = Soap.appendElement(responseBody, NAMESPACE, this.getClass().getSimpleName());

        // nextInt(5) + 5 yields 5..9 and the loop starts at 1, so there are 4..8 payloads; e.g. 7
        // gives payloads 1 to 6. Four is the minimum the skip tests rely on when they check
        // payloads 1 to 4.
        int payloads = RANDOM.nextInt(5) + 5;
        for (int i = 1; i < payloads; i++) {
            // Likewise 3..7 here gives 2..6 nested wrappers per payload; e.g. 4 gives Content1,
            // Content2 and Content3.
            int elements = RANDOM.nextInt(5) + 3;

            // The qualified name carries a prefix ahN bound to NAMESPACE + i.
            Element payloadElement = Soap.appendElement(responseElement, NAMESPACE + i, "ah" + i + ":Payload" + i);
            Element contentElement = payloadElement;
            for (int j = 1; j < elements; j++) {
                contentElement = Soap.appendElement(contentElement, NAMESPACE + i, "Content" + j);
            }
            // Even payloads give the innermost element a prefix (nsN:Content) and odd ones leave
            // it unprefixed; either way its local name is Content, the only one in that namespace,
            // which is why the skip tests expect exactly one match.
            if (i % 2 == 0) {
                contentElement = Soap.appendElement(contentElement, NAMESPACE + i, "ns" + i + ":Content");
            } else {
                contentElement = Soap.appendElement(contentElement, NAMESPACE + i, "Content");
            }
            // One random UUID serves as both the XOP reference in the document and the key of its
            // binary part, so the two always agree.
            String partReference = UUID.randomUUID().toString();
            Soap.appendXopInclude(contentElement, partReference);

            // Sizes grow with i: with BYTES_SIZE 8192, payload 3 gets 24576 bytes.
            byte[] bytes = new byte[BYTES_SIZE * i];
            RANDOM.nextBytes(bytes);
            responseParts.put(partReference, new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Through the replace path with an employee identity, the reply must keep its MTOM form and
     * carry the security headers.
     */
    @Test
    public void testDgwsWithReplacedMtomResponse() throws Exception {
        // No pooled buffer may be in use before the request; the matching check at the end shows
        // every buffer taken while reading was returned once the try blocks closed.
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/replace";
            String action = "NspSecurityProtocolHandlerMultipartResponseTest";
            //language=XML
            String body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";

            try (NspSoapClient.NspSoapResponse nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(EmployeeIdentities.lægeCharlesBabbage()).execute(body, new String[0])) {
                try (InputStream response = nspSoapResponse.getResponse()) {
                    try (MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer()) {
                        // contentType was set by the servlet while execute ran, so it carries the
                        // boundary and start id the buffer needs to split the reply.
                        multipartRelatedBuffer.read(response, contentType);
                        // Root part plus one part per attachment; e.g. 6 payloads give 7 parts.
                        Assert.assertEquals(responseParts.size() + 1, multipartRelatedBuffer.size());

                        // combine turns the buffered parts into one stream that is parsed as a
                        // single XML document; the header checks below run on that document.
                        try (InputStream combinedResponse = MultipartRelatedDocument.combine(multipartRelatedBuffer)) {
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            documentBuilderFactory.setNamespaceAware(true);
                            Document responseDocument = documentBuilderFactory
                                    .newDocumentBuilder()
                                    .parse(combinedResponse);
                            // Exactly one wsse Security element and one DGWS Header are required,
                            // so a missing or duplicated header fails the test.
                            NodeList identityTokenNode = responseDocument.getDocumentElement()
                                    .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
                            Assert.assertNotNull(identityTokenNode);
                            Assert.assertEquals(1, identityTokenNode.getLength());
                            NodeList dgwsHeaderNode = responseDocument.getDocumentElement()
                                    .getElementsByTagNameNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "Header");
                            Assert.assertNotNull(dgwsHeaderNode);
                            Assert.assertEquals(1, dgwsHeaderNode.getLength());
                        }
                    }
                }
            }
        }
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Same request to the skip path: the servlet writes the same multipart reply, yet the client
     * must see a single part with the attachment data inside the root XML.
     */
    @Test
    public void testDgwsWithoutReplacedMtomResponse() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/skip";
            String action = "NspSecurityProtocolHandlerMultipartResponseTest";
            //language=XML
            String body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";

            try (NspSoapClient.NspSoapResponse nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(EmployeeIdentities.lægeCharlesBabbage()).execute(body, new String[0])) {
                try (InputStream response = nspSoapResponse.getResponse()) {
                    try (MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer()) {
                        multipartRelatedBuffer.read(response, contentType);
                        Assert.assertEquals(1, multipartRelatedBuffer.size());
                        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        documentBuilderFactory.setNamespaceAware(true);
                        Document responseDocument = documentBuilderFactory
                                .newDocumentBuilder()
                                .parse(multipartRelatedBuffer.getStart().getContent().makeInputStream());
                        NodeList identityTokenNode = responseDocument.getDocumentElement()
                                .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
                        Assert.assertNotNull(identityTokenNode);
                        Assert.assertEquals(1, identityTokenNode.getLength());
                        NodeList dgwsHeaderNode = responseDocument.getDocumentElement()
                                .getElementsByTagNameNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "Header");
                        Assert.assertNotNull(dgwsHeaderNode);
                        Assert.assertEquals(1, dgwsHeaderNode.getLength());
                        // Payloads 1 to 4 always exist because prepareResponse creates at least
                        // four; each Content element must hold Base64 text decoding to at least
                        // BYTES_SIZE bytes, not an empty element holding only the include.
                        for (int i = 1; i < 5; i++) {
                            NodeList contentNode = responseDocument.getDocumentElement()
                                    .getElementsByTagNameNS(NAMESPACE + i, "Content");
                            Assert.assertNotNull(contentNode);
                            Assert.assertEquals(1, contentNode.getLength());
                            Element contentElement = (Element) contentNode.item(0);
                            Assert.assertNotNull(contentElement);
                            byte[] bytes = Base64.getDecoder().decode(contentElement.getTextContent());
                            Assert.assertNotNull(bytes);
                            Assert.assertTrue(String.valueOf(bytes.length), bytes.length >= BYTES_SIZE);
                        }
                    }
                }
            }
        }
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Replace path again, but with a citizen identity for a given audience; besides the Security
     * element, the signature in the reassembled reply is checked.
     */
    @Test
    public void testIdwsWithReplacedMtomResponse() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/replace";
            String action = "NspSecurityProtocolHandlerMultipartResponseTest";
            //language=XML
            String body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";

            try (NspSoapClient.NspSoapResponse nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds")).execute(body, new String[0])) {
                try (InputStream response = nspSoapResponse.getResponse()) {
                    try (MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer()) {
                        multipartRelatedBuffer.read(response, contentType);
                        Assert.assertEquals(responseParts.size() + 1, multipartRelatedBuffer.size());

                        try (InputStream combinedResponse = MultipartRelatedDocument.combine(multipartRelatedBuffer)) {
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            documentBuilderFactory.setNamespaceAware(true);
                            Document responseDocument = documentBuilderFactory
                                    .newDocumentBuilder()
                                    .parse(combinedResponse);
                            NodeList identityTokenNode = responseDocument.getDocumentElement()
                                    .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
                            Assert.assertNotNull(identityTokenNode);
                            Assert.assertEquals(1, identityTokenNode.getLength());

                            // Uses an empty credential vault; the test passes only if
                            // validateSignature returns without throwing.
                            LibertySignatureValidator signatureValidator = new LibertySignatureValidator(new EmptyCredentialVault(), responseDocument.getDocumentElement());
                            signatureValidator.validateSignature();
                        }
                    }
                }
            }
        }
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Skip path with a citizen identity: the single-part reply must carry a signature that
     * verifies and also hold the inlined attachment data.
     */
    @Test
    public void testIdwsWithoutReplacedMtomResponse() throws Exception {
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
        try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
            String url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/skip";
            String action = "NspSecurityProtocolHandlerMultipartResponseTest";
            //language=XML
            String body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";

            try (NspSoapClient.NspSoapResponse nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds")).execute(body, new String[0])) {
                try (InputStream response = nspSoapResponse.getResponse()) {
                    try (MultipartRelatedBuffer multipartRelatedBuffer = new MultipartRelatedBuffer()) {
                        multipartRelatedBuffer.read(response, contentType);
                        Assert.assertEquals(1, multipartRelatedBuffer.size());
                        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        documentBuilderFactory.setNamespaceAware(true);
                        Document responseDocument = documentBuilderFactory
                                .newDocumentBuilder()
                                .parse(multipartRelatedBuffer.getStart().getContent().makeInputStream());
                        NodeList identityTokenNode = responseDocument.getDocumentElement()
                                .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
                        Assert.assertNotNull(identityTokenNode);
                        Assert.assertEquals(1, identityTokenNode.getLength());
                        // The signature is checked on the document exactly as parsed from the
                        // single part the client received.
                        LibertySignatureValidator signatureValidator = new LibertySignatureValidator(new EmptyCredentialVault(), responseDocument.getDocumentElement());
                        signatureValidator.validateSignature();
                        for (int i = 1; i < 5; i++) {
                            NodeList contentNode = responseDocument.getDocumentElement()
                                    .getElementsByTagNameNS(NAMESPACE + i, "Content");
                            Assert.assertNotNull(contentNode);
                            Assert.assertEquals(1, contentNode.getLength());
                            Element contentElement = (Element) contentNode.item(0);
                            Assert.assertNotNull(contentElement);
                            byte[] bytes = Base64.getDecoder().decode(contentElement.getTextContent());
                            Assert.assertNotNull(bytes);
                            Assert.assertTrue(String.valueOf(bytes.length), bytes.length >= BYTES_SIZE);
                        }
                    }
                }
            }
        }
        Assert.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Registers the same servlet class under two names and two paths; since the servlet code is
     * identical, any difference between replace and skip replies comes from handling around the
     * servlet.
     */
    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
        deploymentInfo
                .addServlet(
                        Servlets.servlet("ReplaceMtomResponse", MtomSoapResponseServlet.class)
                                .addMapping("/NspSecurityProtocolHandlerMultipartResponseTest/replace"));
        deploymentInfo
                .addServlet(
                        Servlets.servlet("SkipReplaceMtomResponse", MtomSoapResponseServlet.class)
                                .addMapping("/NspSecurityProtocolHandlerMultipartResponseTest/skip"));

    }

    /**
     * Reached through JNDI because of the property set in prepareEnvironment: opens a test
     * database connection, runs initCRADatabase on it and returns a mock context built on that
     * connection. Assert.fail throws an AssertionError, so the null return is never reached and
     * only satisfies the compiler.
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        try {
            Connection connection = TestHelper.getDatabaseConnection();
            TestHelper.initCRADatabase(connection);
            return TestHelper.mockInitialContext(connection);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            Assert.fail(e.getMessage());
            return null;
        }
    }


    /**
     * Answers every POST with the same multipart/related reply: the static responseDocument as
     * root part followed by each entry of responseParts; the request body is not read.
     */
    private static class MtomSoapResponseServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            resp.setStatus(HttpServletResponse.SC_OK);
            // Boundary and start Content-Id are fixed, and the same values go into the
            // Content-Type header and the part headers, so a parser can locate the root part by
            // the start parameter.
            String mtomBoundary = "uuid:a0fe885f-6a70-443d-beb4-a57c2c744075";
            String mtomStartContentId = "<rootpart*a0fe885f-6a70-443d-beb4-a57c2c744075@example.jaxws.sun.com>";
            String mtomStartContentType = "application/xop+xml";
            String mtomStartContentSubType = "text/xml";
            // Stored in the static field so the test can pass the same header value to
            // MultipartRelatedBuffer.read.
            contentType = "multipart/related;start=\"" + mtomStartContentId +
                    "\";type=\"" + mtomStartContentType +
                    "\";boundary=\"" + mtomBoundary +
                    "\";start-info=\"" + mtomStartContentSubType + "\"";
            resp.setHeader("Content-Type", contentType);
            ServletOutputStream outputStream = resp.getOutputStream();
            // Headers go through a UTF-8 PrintStream while bodies go straight to outputStream;
            // flushing the PrintStream before each direct write keeps the bytes in the order they
            // were produced.
            PrintStream printStream = new PrintStream(outputStream, false, "UTF-8");
            printStream.println("--" + mtomBoundary);
            printStream.println("Content-Id: " + mtomStartContentId);
            printStream.println("Content-Type: " + mtomStartContentType + ";charset=utf-8;type=\"" + mtomStartContentSubType + "\"");
            printStream.println("Content-Transfer-Encoding: binary");
            printStream.println();
            printStream.flush();
            outputStream.flush();

            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // Serialises the DOM, including its include elements, as the root part's body;
                // TransformerException is checked and not allowed by doPost's signature, hence the
                // wrapping.
                transformerFactory.newTransformer().transform(new DOMSource(responseDocument), new StreamResult(outputStream));
            } catch (TransformerException e) {
                throw new RuntimeException(e);
            }

            outputStream.flush();
            printStream.println();
            // Each attachment's Content-Id is its UUID in angle brackets, the id its include was
            // built from; parts come out in HashMap order, which doesn't matter since the root
            // refers to them by id.
            for (Map.Entry<String, InputStream> part : responseParts.entrySet()) {
                printStream.println("--" + mtomBoundary);
                printStream.println("Content-Id: <" + part.getKey() + ">");
                printStream.println("Content-Type: application/octet-stream");
                printStream.println("Content-Transfer-Encoding: binary");
                printStream.println();
                printStream.flush();
                outputStream.flush();

                // Copies the random bytes unchanged under binary transfer encoding; this drains
                // the stream, which is why prepareResponse rebuilds responseParts before every
                // test.
                IOUtils.copy(part.getValue(), outputStream);

                outputStream.flush();
                printStream.println();
            }
            // The closing delimiter with trailing dashes ends the multipart body.
            printStream.print("--" + mtomBoundary + "--");
            printStream.flush();
        }
    }
}
