/*
 * Integration test for how the access handler passes on MTOM (multipart/related) SOAP responses
 * for DGWS and IDWS callers. Before each test a random SOAP envelope is built with several XOP
 * include references, each paired with a random binary part. A servlet mounted at two paths
 * streams that envelope and those parts back as a multipart response. Each test calls through the
 * NSP SOAP client as an employee or a citizen, splits the reply with MultipartRelatedBuffer and
 * checks the part count, the security headers, the signature or the inlined Base64 content. The
 * response data and content type live in static fields, because the servlet instance cannot reach
 * the test instance.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.lansabex.nsp.accesshandler.integration.NspServletHandlerIntegrationTest;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedBuffer;
import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedDocument;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.utils.Soap;
import dk.sosi.seal.model.LibertySignatureValidator;
import dk.sosi.seal.vault.EmptyCredentialVault;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.LogManager;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NspSoapSecurityProtocolHandlerMultipartResponseTest extends NspServletHandlerIntegrationTest {

	/**
	 * Payload i gets BYTES_SIZE * i bytes, so payload 3 holds 24576 bytes; the inlining checks
	 * assert that no decoded payload is shorter than this size.
	 */
	private static final int BYTES_SIZE = 8192;
	public static final String NAMESPACE = "http://test.nspop.dk/test/accesshandler";
	private static final Random RANDOM = new Random();
	/**
	 * Rebuilt by prepareResponse before every test and serialized by the servlet during the
	 * request, so it must be ready before execute is called.
	 */
	private static org.w3c.dom.Document responseDocument;
	/**
	 * Keyed by the XOP href (a UUID without angle brackets). Each stream is a ByteArrayInputStream
	 * that the servlet reads once, so the map is valid for only one request.
	 */
	private static Map<String, InputStream> responseParts;
	/**
	 * Set only inside doPost and read by the tests after execute returns, so it is null until the
	 * servlet has answered at least once.
	 */
	private static String contentType;

	@BeforeAll
	public static void setupLogging() throws Exception {
		try {
			LogManager.getLogManager().readConfiguration(ClassLoader.getSystemResourceAsStream("logging.properties"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeAll
	public static void ensureNSPTestIdentityProviderKeystoreExists() throws Exception {
		KeystoreUtils.ensureNSPTestIdentityProviderKeystoreExists();
	}

	@BeforeEach
	public void prepareEnvironment() {
		// Paired with restoreEnvironment so the federation override covers exactly one test and
		// does not leak into other test classes.
		NspUnitTestFederation.setTestFederationOverride();
	}

	@AfterEach
	public void restoreEnvironment() {
		NspUnitTestFederation.clearTestFederationOverride();
	}

	@BeforeEach
	public void prepareResponse() throws ParserConfigurationException, IOException, SAXException {
		var documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		var documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// Parses a fresh copy of the template for each test, so elements appended earlier never
		// carry over.
		responseDocument = documentBuilder.parse(getClass().getClassLoader().getResourceAsStream("soap-template.xml"));
		responseParts = new HashMap<>();

		// The body gets a single wrapper element named after this class, and every payload chain
		// hangs below it.
		var responseBody = Soap.appendElement(Soap.soapBody(responseDocument), NAMESPACE, getClass().getSimpleName());

		// payloads is 5 to 9 and the loop starts at 1, so 4 to 8 payloads are built. If nextInt
		// returns 0, then i runs 1..4. The tests only look at namespaces 1 to 4, which always
		// exist.
		int payloads = RANDOM.nextInt(5) + 5;
		for (int i = 1; i < payloads; i++) {
			// elements is 3 to 7 and j starts at 1, so each payload gets 2 to 6 nested Content<j>
			// elements before the final Content element.
			int elements = RANDOM.nextInt(5) + 3;
			Element element = Soap.appendElement(responseBody, NAMESPACE + i, "ah" + i + ":Payload" + i);
			for (int j = 1; j < elements; j++) {
				// Each new element is appended to the previous one, which yields a deep chain
				// rather than siblings.
				element = Soap.appendElement(element, NAMESPACE + i, "Content" + j);
			}
			// Even payloads use a prefixed qualified name and odd payloads an unprefixed one. Both
			// have local name Content in namespace NAMESPACE + i, so a namespace-aware lookup
			// finds exactly one per payload, whatever the prefix.
			if (i % 2 == 0) {
				element = Soap.appendElement(element, NAMESPACE + i, "ns" + i + ":Content");
			} else {
				element = Soap.appendElement(element, NAMESPACE + i, "Content");
			}
			// One random UUID serves both as the XOP include reference and as the part's
			// Content-Id, which ties each include to its binary part.
			var href = UUID.randomUUID().toString();
			Soap.appendXopInclude(element, href);
			var bytes = new byte[BYTES_SIZE * i];
			RANDOM.nextBytes(bytes);
			responseParts.put(href, new ByteArrayInputStream(bytes));
		}
	}

	@Test
	public void testDgwsWithReplacedMtomResponse() throws Exception {
		// Confirms that no pooled buffer is left over from earlier work. The matching check after
		// the try blocks shows that closing the client, response and buffer returned every buffer
		// they took.
		assertEquals(0, BufferPool.instance().getNumActive());
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			var url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/replace";
			var action = "NspSecurityProtocolHandlerMultipartResponseTest";
			var body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";
			// An employee identity drives the DGWS path. Both the client response and the raw
			// response are closed by try-with-resources before the final pool check.
			try (var nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(EmployeeIdentities.lægeCharlesBabbage()).execute(body); var response = nspSoapResponse.getResponse()) {
				try (var multipartRelatedBuffer = new MultipartRelatedBuffer()) {
					// contentType is read only after execute, by which time the servlet has
					// assigned it during the request.
					multipartRelatedBuffer.read(response, contentType);
					// One root part plus one part per generated payload is expected, meaning the
					// binary parts reach the client as separate parts.
					assertEquals(responseParts.size() + 1, multipartRelatedBuffer.size());

					// combine turns the buffered parts into a single stream that is parsed as XML
					// below; closing it is part of what lets the pool count return to zero.
					try (var is = MultipartRelatedDocument.combine(multipartRelatedBuffer)) {
						DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
						documentBuilderFactory.setNamespaceAware(true);

						DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
						org.w3c.dom.Document responseDocument = documentBuilder.parse(is);

						// Check that we have security header element.
						NodeList nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
						assertNotNull(nodeList);
						// Exactly one Security header is required, so a duplicate header in the
						// response fails the test as surely as a missing one.
						assertEquals(1, nodeList.getLength());

						// Check that we have the DGWS protocol header element.
						NodeList dgwsList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "Header");
						assertNotNull(dgwsList);
						assertEquals(1, dgwsList.getLength());

					}
				}
			}
		}
		assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void testDgwsWithoutReplacedMtomResponse() throws Exception {
		assertEquals(0, BufferPool.instance().getNumActive());
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			var url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/skip";
			var action = "NspSecurityProtocolHandlerMultipartResponseTest";
			var body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";
			try (var nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(EmployeeIdentities.lægeCharlesBabbage()).execute(body); var response = nspSoapResponse.getResponse()) {
				try (var multipartRelatedBuffer = new MultipartRelatedBuffer()) {
					multipartRelatedBuffer.read(response, contentType);
					// Only the root part is expected here, so the binary content must appear
					// inside the XML itself.
					assertEquals(1, multipartRelatedBuffer.size());

					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilderFactory.setNamespaceAware(true);

					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					// Parses the start part alone; getStart selects the part that the start
					// parameter of the content type names.
					org.w3c.dom.Document responseDocument = documentBuilder.parse(multipartRelatedBuffer.getStart().getContent().makeInputStream());

					// Check that we have security header element.
					NodeList nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
					assertNotNull(nodeList);
					assertEquals(1, nodeList.getLength());

					// Check that we have the DGWS protocol header element.
					NodeList dgwsList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "Header");
					assertNotNull(dgwsList);
					assertEquals(1, dgwsList.getLength());

					// Checks payloads 1 to 4, which are always present because at least four
					// payloads are generated.
					for (int i = 1; i < 5; i++) {
						// Check that the referenced content is inlined as Base64.
						nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS(NAMESPACE + i, "Content");
						assertNotNull(nodeList);
						assertEquals(1, nodeList.getLength());
						var contentElement = (org.w3c.dom.Element) nodeList.item(0);
						assertNotNull(contentElement);
						// The decoder throws on text that is not valid Base64, so a Content
						// element that still holds an XOP include, with no inlined text, fails
						// here or on the length check.
						var base64Content = Base64.getDecoder().decode(contentElement.getTextContent());
						assertNotNull(base64Content);
						// Passes for every payload because payload i decodes to BYTES_SIZE * i
						// bytes, with a minimum of BYTES_SIZE when i is 1. The message shows the
						// actual length on failure.
						assertTrue(base64Content.length >= BYTES_SIZE, String.valueOf(base64Content.length));
					}
				}
			}
		}
		assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void testIdwsWithReplacedMtomResponse() throws Exception {
		assertEquals(0, BufferPool.instance().getNumActive());
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			var url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/replace";
			var action = "NspSecurityProtocolHandlerMultipartResponseTest";
			var body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";
			// A citizen identity with an audience drives the IDWS path, so the response carries a
			// Liberty-style signature instead of a DGWS header.
			try (var nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds")).execute(body); var response = nspSoapResponse.getResponse()) {
				try (var multipartRelatedBuffer = new MultipartRelatedBuffer()) {
					multipartRelatedBuffer.read(response, contentType);
					assertEquals(responseParts.size() + 1, multipartRelatedBuffer.size());

					try (var is = MultipartRelatedDocument.combine(multipartRelatedBuffer)) {
						DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
						documentBuilderFactory.setNamespaceAware(true);

						DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
						org.w3c.dom.Document responseDocument = documentBuilder.parse(is);

						// Check that we have security header element.
						NodeList nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
						assertNotNull(nodeList);
						assertEquals(1, nodeList.getLength());

						// Verify the signature
						var verifier = new LibertySignatureValidator(new EmptyCredentialVault(), responseDocument.getDocumentElement());
						verifier.validateSignature();

					}
				}
			}
		}
		assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Test
	public void testIdwsWithoutReplacedMtomResponse() throws Exception {
		assertEquals(0, BufferPool.instance().getNumActive());
		try (NspSoapClient nspSoapClient = NspSoapClient.builder().build()) {
			var url = "http://localhost:8080/myapp/NspSecurityProtocolHandlerMultipartResponseTest/skip";
			var action = "NspSecurityProtocolHandlerMultipartResponseTest";
			var body = "<NspSecurityProtocolHandlerMultipartResponseTest/>";
			try (var nspSoapResponse = nspSoapClient.request(URI.create(url), action).as(CitizenIdentities.charlesBabbage("https://audience.nspop.dk/dds")).execute(body); var response = nspSoapResponse.getResponse()) {
				try (var multipartRelatedBuffer = new MultipartRelatedBuffer()) {
					multipartRelatedBuffer.read(response, contentType);
					// As in the DGWS skip test, the binary parts are expected to be folded into
					// the XML of the single root part.
					assertEquals(1, multipartRelatedBuffer.size());

					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					documentBuilderFactory.setNamespaceAware(true);

					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					org.w3c.dom.Document responseDocument = documentBuilder.parse(multipartRelatedBuffer.getStart().getContent().makeInputStream());

					// Check that we have security header element.
					NodeList nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
					assertNotNull(nodeList);
					assertEquals(1, nodeList.getLength());

					// Verify the signature
					var verifier = new LibertySignatureValidator(new EmptyCredentialVault(), responseDocument.getDocumentElement());
					verifier.validateSignature();

					for (int i = 1; i < 5; i++) {
						// Check that the referenced content is inlined as Base64.
						nodeList = responseDocument.getDocumentElement().getElementsByTagNameNS(NAMESPACE + i, "Content");
						assertNotNull(nodeList);
						assertEquals(1, nodeList.getLength());
						var contentElement = (org.w3c.dom.Element) nodeList.item(0);
						assertNotNull(contentElement);
						var base64Content = Base64.getDecoder().decode(contentElement.getTextContent());
						assertNotNull(base64Content);
						assertTrue(base64Content.length >= BYTES_SIZE, String.valueOf(base64Content.length));
					}
				}
			}
		}
		assertEquals(0, BufferPool.instance().getNumActive());
	}

	@Override
	public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
		// Both mappings use the same servlet class, which ignores the request path. Any difference
		// between the replace and skip results therefore arises in the handler under test, not in
		// this servlet.
		deploymentInfo.addServlet(Servlets.servlet("ReplaceMtomResponse", MtomSoapResponseServlet.class).addMapping("/NspSecurityProtocolHandlerMultipartResponseTest/replace"));
		deploymentInfo.addServlet(Servlets.servlet("SkipReplaceMtomResponse", MtomSoapResponseServlet.class).addMapping("/NspSecurityProtocolHandlerMultipartResponseTest/skip"));
	}

	/**
	 * Static and stateless itself; all response data comes from the static fields filled by
	 * prepareResponse.
	 */
	private static class MtomSoapResponseServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			resp.setStatus(HttpServletResponse.SC_OK);

			// Fixed boundary and root Content-ID. The Content-Type header and the part headers
			// below must use the same values, or the client cannot find the start part.
			String mtomBoundary = "uuid:a0fe885f-6a70-443d-beb4-a57c2c744075";
			String mtomStartContentId = "<rootpart*a0fe885f-6a70-443d-beb4-a57c2c744075@example.jaxws.sun.com>";
			String mtomStartContentType = "application/xop+xml";
			String mtomStartContentSubType = "text/xml";
			// Builds the multipart/related header with the start, type, boundary and start-info
			// parameters, and publishes it through the static field for the tests to reuse.
			contentType = "multipart/related;start=\"" +
					mtomStartContentId +
					"\";type=\"" +
					mtomStartContentType +
					"\";boundary=\"" +
					mtomBoundary +
					"\";start-info=\"" +
					mtomStartContentSubType + "\"";

			resp.setHeader("Content-Type", contentType);

			ServletOutputStream outputStream = resp.getOutputStream();
			// Header text goes through the PrintStream while XML and binary bodies go straight to
			// the servlet stream. The stream is not autoflushing, so each switch needs an explicit
			// flush to keep the bytes in order.
			PrintStream printStream = new PrintStream(outputStream, false, "UTF-8");
			 printStream.println("--" + mtomBoundary);
			 printStream.println("Content-Id: " + mtomStartContentId);
			 printStream.println("Content-Type: " + mtomStartContentType + ";charset=utf-8;" + "type=\"" + mtomStartContentSubType + "\"");
			 printStream.println("Content-Transfer-Encoding: binary");
			 printStream.println();
			 // Flushing both streams here puts the root part headers and the blank line on the
			 // wire before the XML body.
			 printStream.flush();
			 outputStream.flush();

			try {
				var transformerFactory = TransformerFactory.newInstance();
				// Serializes the DOM straight to the servlet stream as the root part body, in
				// UTF-8 as declared in the part header.
				transformerFactory.newTransformer().transform(new DOMSource(responseDocument), new StreamResult(outputStream));

			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
			outputStream.flush();
			// Ends the root body with a line break so the next boundary line starts on its own
			// line.
			printStream.println();

			for (Map.Entry<String, InputStream> entry : responseParts.entrySet()) {
				printStream.println("--" + mtomBoundary);
				// Angle brackets around the key form the Content-Id that matches the href placed
				// in the XOP include.
				printStream.println("Content-Id: <" + entry.getKey() + ">");
				printStream.println("Content-Type: application/octet-stream");
				printStream.println("Content-Transfer-Encoding: binary");
				printStream.println();
				printStream.flush();
				outputStream.flush();
				// Copies the random bytes unchanged. This drains the ByteArrayInputStream, so the
				// same map cannot serve a second request.
				IOUtils.copy(entry.getValue(), outputStream);
				outputStream.flush();
				// CRLF, not the platform line separator: a bare LF lets a part that ends in CR
				// lose that byte to the delimiter (RFC 2046 CRLF "--" boundary).
				printStream.print("\r\n");
			}
			// The trailing double dash marks the closing delimiter, after which no more parts are
			// read.
			printStream.print("--" + mtomBoundary + "--");
			// The final flush pushes the closing delimiter out of the PrintStream buffer before
			// the servlet returns.
			printStream.flush();
		}
	}

}
