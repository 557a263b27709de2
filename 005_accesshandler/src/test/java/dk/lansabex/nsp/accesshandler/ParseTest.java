/*
 * Runs the access handler's SOAP request and response content handlers over XML and MTOM files
 * from the classpath and checks what they record in an NspAccessLogEntry. readConfiguration gives
 * every test a fresh Undertow exchange carrying a log entry and a security context, and builds the
 * handler chain from it. The request helper wraps a resource in a mocked HttpServletRequest, and
 * the handler then fills the log entry, which the assertions read through configuration mappings.
 * The response helper pushes a file through NspServletResponse while counting bytes for comparison
 * with the recorded response size. After each test, close() releases the stream and response and
 * checks that BufferPool has no buffers still active.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.config.JsonWebTokenConfiguration;
import dk.lansabex.nsp.accesshandler.config.SAMLAssertionAttributeValueConfiguration;
import dk.lansabex.nsp.accesshandler.config.XMLElementTextConfiguration;
import dk.lansabex.nsp.accesshandler.io.NspServletInputStream;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.utils.ServletInputStreamWrapper;
import dk.lansabex.nsp.accesshandler.utils.ServletOutputStreamWrapper;
import dk.lansabex.nsp.accesshandler.xml.NspServletRequestHandler;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.ServerConnection;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.when;

public class ParseTest {

    /**
     * Element names are written as {namespace URI}local name, the form used as keys into
     * ELEMENT_TEXT_CONFIG's mappings. A name that is not in the mappings makes get(...) return
     * null and getMappedTo() throw, so the keys must match the configuration exactly.
     */
    private final static String MESSAGE_ID = "{http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd}MessageID";
    private final static String WSA_MESSAGE_ID = "{http://www.w3.org/2005/08/addressing}MessageID";
    private final static String WSA_ACTION = "{http://www.w3.org/2005/08/addressing}Action";
    private final static String WSA_TO = "{http://www.w3.org/2005/08/addressing}To";
    private final static String ISSUER = "{urn:oasis:names:tc:SAML:2.0:assertion}Issuer";
    private final static String NAME_ID = "{urn:oasis:names:tc:SAML:2.0:assertion}NameID";
    private final static String AUDIENCE = "{urn:oasis:names:tc:SAML:2.0:assertion}Audience";

    /**
     * Prefixed attribute names used as keys into ATTRIBUTE_CONFIG's mappings. The tests on the
     * STS, IBO and ITS requests read the log entry's ID card attributes under these names.
     */
    private final static String CARE_PROVIDER_ID = "medcom:CareProviderID";
    private final static String CARE_PROVIDER_NAME = "medcom:CareProviderName";
    private final static String IT_SYSTEM_NAME = "medcom:ITSystemName";
    private final static String USER_AUTH_CODE = "medcom:UserAuthorizationCode";
    private final static String USER_OCCUPATION = "medcom:UserOccupation";
    private final static String USER_ROLE = "medcom:UserRole";
    private final static String USER_AUTH_LEVEL = "sosi:AuthenticationLevel";
    private final static String ID_CARD_ID = "sosi:IDCardID";
    private final static String ID_CARD_TYPE = "sosi:IDCardType";
    private final static String ID_CARD_VERSION = "sosi:IDCardVersion";

    /**
     * Attribute names of the second assertion style, checked only in testNBORequest and
     * testIDWSRequest. They are looked up in the same ATTRIBUTE_CONFIG as the prefixed names.
     */
    private final static String IDWS_SPEC_VERSION = "dk:gov:saml:attribute:SpecVer";
    private final static String IDWS_ASSURANCE_LEVEL = "dk:gov:saml:attribute:AssuranceLevel";
    private final static String IDWS_CPR_NUMBER = "dk:gov:saml:attribute:CprNumberIdentifier";

    /**
     * JWT header and claim names ("kid" is the standard key ID header parameter; iss and scope are
     * standard claims). They are translated to log keys through JWT_CONFIG, just as element and
     * attribute names are.
     */
    private final static String JWT_KEY_ID = "kid";
    private final static String JWT_ISSUER = "iss";
    private final static String JWT_SCOPE = "scope";
    private final static String JWT_CPR = "cpr";

    /**
     * Built with no-arg constructors and shared by all tests. The assertions turn each source name
     * into its log key with getMappings().get(name).getMappedTo(), so a changed mapping target
     * still passes, while a removed source name fails with a NullPointerException.
     */
    private final static SAMLAssertionAttributeValueConfiguration ATTRIBUTE_CONFIG = new SAMLAssertionAttributeValueConfiguration();
    private final static XMLElementTextConfiguration ELEMENT_TEXT_CONFIG = new XMLElementTextConfiguration();
    private final static JsonWebTokenConfiguration JWT_CONFIG = new JsonWebTokenConfiguration();

    /**
     * Setting the "dk" logger to OFF silences every logger below it that does not set its own
     * level, for the whole class.
     */
    @BeforeAll
    public static void disableLogging() {
        DK_LOGGER.setLevel(Level.OFF);
    }

    // Held strongly so the configured level is not lost when the logger would otherwise be collected.
    private final static Logger DK_LOGGER = Logger.getLogger("dk");

    /**
     * JUnit creates a new instance for each test method, so these fields start out null every
     * time. The request and response helpers set nspServletInputStream and nspServletResponse only
     * when they are used, which is why close() checks both for null.
     */
    private HttpServerExchange exchange;
    private NspServletInputStream nspServletInputStream;
    private NspServletResponse nspServletResponse;
    private NspAccessLogEntry logEntry;
    /**
     * Running total of bytes the response helper pushed through NspServletResponse; the counting
     * tests compare it with logEntry.getResSize().
     */
    private int written;
    private NspServletRequestHandler visitors;
    private NspSoapRequestContentHandler nspSoapRequestContentHandler;
    private NspResponseContentHandler nspResponseContentHandler;

    @BeforeEach
    public void readConfiguration() {

        // HttpServerExchange needs a connection, and a mock whose getIoThread() returns null is
        // enough for the exchange to be built without a real IO thread.
        ServerConnection connection = Mockito.mock(ServerConnection.class);
        Mockito.when(connection.getIoThread()).thenReturn(null);
        logEntry = new NspAccessLogEntry();
        exchange = new HttpServerExchange(connection);
        // The log entry is also kept in a field, so assertions read the very object attached to
        // the exchange, which is where the handlers record what they parse.
        exchange.putAttachment(HttpServerExchangeAttachments.LOG_ENTRY, logEntry);
        exchange.putAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY, new NspSecurityContext());
        // The true flag tells Undertow that the URI includes the scheme and host.
        exchange.setRequestURI("http://accesshandler.nsp.example/test", true);
        nspSoapRequestContentHandler = new NspSoapRequestContentHandler(exchange);
        nspResponseContentHandler = new NspResponseContentHandler(exchange);
        // Built after the attachments are in place and passed unchanged to every
        // handleRequestContent or handleMultipartRequestContent call in the test.
        visitors = nspSoapRequestContentHandler.createHandlerChain();

        // Reset for clarity; a new instance already starts at zero.
        written = 0;
    }

    @AfterEach
    public void close() throws IOException {
        // A test uses the request helper, the response helper or neither, so each resource is
        // released only if it was created.
        if (nspServletInputStream != null) {
            nspServletInputStream.close();
        }
        if (nspServletResponse != null) {
            // Closing the input stream and flushing the response come before the pool check,
            // because that check expects every buffer taken from BufferPool during the test to
            // have been handed back.
            nspServletResponse.flushBuffers();
        }
        // Leak check. Any test that leaves a pooled buffer active fails here, even when its own
        // assertions passed.
        assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testNpi() throws IOException {

        // Confirms the pool is empty at the start, so any active buffer found by close() belongs
        // to this test and not an earlier one.
        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("AdhocQueryRequestWithHeaders.xml"), visitors);

        // The expected values are the texts of the mapped header elements in the resource file;
        // the same lookup pattern repeats in every test below.
        assertEquals("AAABWd8Rx55lENrzpJ/as1NPU0k=", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(MESSAGE_ID).getMappedTo()));
        assertEquals("TEST2-NSP-STS", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("46837428", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertEquals("Statens Serum Institut", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
    }

    @Test
    public void testBTR_IDWS() throws Exception {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("BTR-req.xml"), visitors);

        // The handler stores the certificates it finds in the request body on the exchange as an
        // attachment; a null or empty list fails the test.
        List<X509Certificate> certificatesInRequest = exchange.getAttachment(HttpServerExchangeAttachments.CERTIFICATES_IN_REQUEST);
        assertNotNull(certificatesInRequest);
        assertFalse(certificatesInRequest.isEmpty(), "Certifikatet blev ikke fundet i requestet");
    }

    @Test
    public void testMultipart() throws Exception {

        assertEquals(0, BufferPool.instance().getNumActive());

        // The content type is given by hand because the mock request supplies none. Its boundary
        // and start parameters must match the MIME parts in the resource so the handler can find
        // the root SOAP part.
        nspSoapRequestContentHandler.handleMultipartRequestContent(request("validmultipartrequest.mtom"), visitors, "multipart/related;start=\"<rootpart*a0fe885f-6a70-443d-beb4-a57c2c744075@example.jaxws.sun.com>\";type=\"application/xop+xml\";boundary=\"uuid:a0fe885f-6a70-443d-beb4-a57c2c744075\";start-info=\"text/xml\"");

        assertEquals("TEST2-NSP-STS", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("46837428", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertEquals("Statens Serum Institut", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
        
    }

    @Test
    public void testSTSRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("IDCard-req.xml"), visitors);

        // Exact size checks mean any further mapped header found in the file fails the test, so
        // adding a mapping to the configuration can change these counts.
        assertEquals(2, logEntry.getSoapHeaders().size());
        assertEquals("0102732379", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(NAME_ID).getMappedTo()));
        assertEquals("TheSOSILibrary", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));

        // Ten attributes are counted and all ten are checked below, so the map holds nothing
        // beyond these mappings.
        assertEquals(10, logEntry.getIdCardAttributes().size());
        assertEquals("46837428", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertEquals("Statens Serum Institut", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
        assertEquals("Kom Godt i Gang Guider", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IT_SYSTEM_NAME).getMappedTo()));
        assertEquals("NS362", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_AUTH_CODE).getMappedTo()));
        assertEquals("Læge", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_OCCUPATION).getMappedTo()));
        assertEquals("7170", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_ROLE).getMappedTo()));
        assertEquals("4", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_AUTH_LEVEL).getMappedTo()));
        assertEquals("JBxWT14SXc044pChQ6EAKA==", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_ID).getMappedTo()));
        assertEquals("user", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_TYPE).getMappedTo()));
        assertEquals("1.0.1", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_VERSION).getMappedTo()));
    }

    @Test
    public void testIBORequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("IBOReq.xml"), visitors);

        // Four mapped header elements are expected here, against two in the STS request, because
        // this file also carries addressing MessageID and Action.
        assertEquals(4, logEntry.getSoapHeaders().size());
        assertEquals("SubjectDN={CN=Test validMOCES + SERIALNUMBER=CVR:19343634-RID:1165813849809, O=JERNALDERBYENS VENNER // CVR:19343634, C=DK},IssuerDN={CN=TDC OCES Systemtest CA II, O=TDC, C=DK},CertSerial={1077429787}", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(NAME_ID).getMappedTo()));
        assertEquals("TheSOSILibrary", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("urn:uuid:7be3ef5e-3000-4d88-ac00-a1facc80217e", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_MESSAGE_ID).getMappedTo()));
        assertEquals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_ACTION).getMappedTo()));

        // Eight attributes, two fewer than in the STS request: no user authorization code or
        // occupation is asserted for this file.
        assertEquals(8, logEntry.getIdCardAttributes().size());
        assertEquals("12345", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertEquals("Pelles Pølsefabrik", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
        assertEquals("IT-System", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IT_SYSTEM_NAME).getMappedTo()));
        assertEquals("pølsemager", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_ROLE).getMappedTo()));
        assertEquals("4", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_AUTH_LEVEL).getMappedTo()));
        assertEquals("jSYo9AVTMvQM2jc9hS4mCg==", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_ID).getMappedTo()));
        assertEquals("user", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_TYPE).getMappedTo()));
        assertEquals("1.0.1", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_VERSION).getMappedTo()));
    }

    @Test
    public void testITSRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("ITSReq.xml"), visitors);

        // Five headers: addressing To is present here in addition to the four found in the IBO
        // request.
        assertEquals(5, logEntry.getSoapHeaders().size());
        assertEquals("DetteErEnStrengSomNameId_JIRA-Issues:NSP-2635_STS-9_SEALJAVA-1", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(NAME_ID).getMappedTo()));
        assertEquals("newIssuser", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("urn:uuid:6af17c54-410c-4a40-8e90-213cb05ce0f3", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_MESSAGE_ID).getMappedTo()));
        assertEquals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_ACTION).getMappedTo()));
        assertEquals("http://pan.certifikat.dk/sts/services/SecurityTokenService", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_TO).getMappedTo()));

        assertEquals(10, logEntry.getIdCardAttributes().size());
        assertEquals("26912865", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertEquals("orgName", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
        assertEquals("SOSITEST", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IT_SYSTEM_NAME).getMappedTo()));
        assertEquals("19901", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_AUTH_CODE).getMappedTo()));
        assertEquals("coolDuck", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_OCCUPATION).getMappedTo()));
        assertEquals("doctor", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_ROLE).getMappedTo()));
        assertEquals("4", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(USER_AUTH_LEVEL).getMappedTo()));
        assertEquals("z2Eh4EO9MPcClzg+aMLXSw==", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_ID).getMappedTo()));
        assertEquals("user", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_TYPE).getMappedTo()));
        assertEquals("1.0.1", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(ID_CARD_VERSION).getMappedTo()));
    }

    @Test
    public void testNBORequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("NBOReq.xml"), visitors);

        // Audience, not To, is the fifth header in this file.
        assertEquals(5, logEntry.getSoapHeaders().size());
        assertEquals("C=DK,O=SAMPLE SERVICES A/S // CVR:25520041,CN=Test Person,Serial=CVR:25520041-RID:42041556", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(NAME_ID).getMappedTo()));
        assertEquals("STSTester", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("urn:uuid:0e01ff78-e8a3-4917-a91b-e1a0d38dfa30", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_MESSAGE_ID).getMappedTo()));
        assertEquals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_ACTION).getMappedTo()));
        assertEquals("https://saml.staging.example", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(AUDIENCE).getMappedTo()));

        // Only the three second-style attributes are recorded; none of the prefixed ID card
        // attributes appear.
        assertEquals(3, logEntry.getIdCardAttributes().size());
        assertEquals("DK-SAML-2.0", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_SPEC_VERSION).getMappedTo()));
        assertEquals("3", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_ASSURANCE_LEVEL).getMappedTo()));
        assertEquals("2408631478", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_CPR_NUMBER).getMappedTo()));

    }

    @Test
    public void testIDWSRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("IDWS-req.xml"), visitors);

        // Six headers: both To and Audience are present alongside NameID, Issuer, MessageID and
        // Action.
        assertEquals(6, logEntry.getSoapHeaders().size());
        assertEquals("C=DK,O=Ingen organisatorisk tilknytning,CN=Test Borger,Serial=PID:9208-2002-2-514358910503", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(NAME_ID).getMappedTo()));
        assertEquals("TEST2-NSP-STS", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));
        assertEquals("urn:uuid:7062e1d9-5505-4efa-8fcd-53b41e9faf01", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_MESSAGE_ID).getMappedTo()));
        assertEquals("http://stamkort.dk/fsk/2017/10/01#GetPersonalDataCard", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_ACTION).getMappedTo()));
        assertEquals("http://localhost:2001/fsk/services/fsk_idws_service", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(WSA_TO).getMappedTo()));
        assertEquals("https://fmk", logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(AUDIENCE).getMappedTo()));

        // The fourth attribute is read under the literal key "X509Subject" instead of through
        // ATTRIBUTE_CONFIG, so that key is fixed by the handler rather than by the configuration.
        assertEquals(4, logEntry.getIdCardAttributes().size());
        assertEquals("DK-SAML-2.0", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_SPEC_VERSION).getMappedTo()));
        assertEquals("3", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_ASSURANCE_LEVEL).getMappedTo()));
        assertEquals("0501792275", logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(IDWS_CPR_NUMBER).getMappedTo()));
        assertEquals("C=DK,O=EXAMPLE A/S // CVR:25450442,SERIALNUMBER=CVR:25450442-FID:fmk-whitelisted+CN=TEST whitelisted SP (funktionscertifikat)", logEntry.getIdCardAttributes().get("X509Subject"));

    }

    @Test
    public void testJWTRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        nspSoapRequestContentHandler.handleRequestContent(request("JWTReq.xml"), visitors);

        // Five JWT entries are recorded but only four are checked, so one recorded value is left
        // unverified.
        assertEquals(5, logEntry.getJSONWebTokenAttributes().size());
        assertEquals("ssi_foces_2021", logEntry.getJSONWebTokenAttributes().get(JWT_CONFIG.getMappings().get(JWT_KEY_ID).getMappedTo()));
        assertEquals("http://sts-tester", logEntry.getJSONWebTokenAttributes().get(JWT_CONFIG.getMappings().get(JWT_ISSUER).getMappedTo()));
        assertEquals("clear sosi-sts", logEntry.getJSONWebTokenAttributes().get(JWT_CONFIG.getMappings().get(JWT_SCOPE).getMappedTo()));
        assertEquals("0501792275", logEntry.getJSONWebTokenAttributes().get(JWT_CONFIG.getMappings().get(JWT_CPR).getMappedTo()));
    }

    @Test
    public void testSDMRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        // Contains no assertions of its own: it passes if parsing throws nothing and close() finds
        // no leaked buffer.
        nspSoapRequestContentHandler.handleRequestContent(request("SCES-req.xml"), visitors);

    }

    @Test
    public void testSkrsRequest() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        // Same smoke test as testSDMRequest, on a different resource.
        nspSoapRequestContentHandler.handleRequestContent(request("skrs-req.xml"), visitors);

    }

    @Test
    public void testMapping() throws IOException {

        assertEquals(0, BufferPool.instance().getNumActive());

        // Parses the same file as testSDMRequest but only checks that each mapped key has a value,
        // not what that value is.
        nspSoapRequestContentHandler.handleRequestContent(request("SCES-req.xml"), visitors);

        assertNotNull(logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(MESSAGE_ID).getMappedTo()));
        assertNotNull(logEntry.getSoapHeaders().get(ELEMENT_TEXT_CONFIG.getMappings().get(ISSUER).getMappedTo()));

        assertNotNull(logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_ID).getMappedTo()));
        assertNotNull(logEntry.getIdCardAttributes().get(ATTRIBUTE_CONFIG.getMappings().get(CARE_PROVIDER_NAME).getMappedTo()));
    }

    @Test
    public void countOutputStreamWrites() throws Exception {

        assertEquals(0, BufferPool.instance().getNumActive());

        // false selects the byte path through getOutputStream() in the response helper.
        nspResponseContentHandler.handleResponse(response("IDCard-req.xml", false));

        // The handler's recorded response size must equal the bytes counted while writing. For
        // example, a file of 2348 bytes read as 1024 + 1024 + 300 gives written = 2348.
        assertEquals(written, logEntry.getResSize());
    }

    @Test
    public void countPrinterWriterWrites() throws Exception {

        assertEquals(0, BufferPool.instance().getNumActive());

        // true selects the character path through getWriter(), where written counts the UTF-8
        // encoded length of each chunk.
        nspResponseContentHandler.handleResponse(response("IDCard-req.xml", true));

        assertEquals(written, logEntry.getResSize());
    }

    // -----========= Support metoder =========-----
    protected NspServletRequest request(final String requestXml) throws IOException {

        // The name is resolved from the root of the class path, so the resource files must sit at
        // the top level of the test resources.
        final InputStream input = ParseTest.class.getClassLoader().getResourceAsStream(requestXml);
        assertNotNull(input, "Could not find the context Xml.");

        return request(input);
    }

    protected NspServletRequest request(InputStream input) throws IOException {
        // Only getInputStream() is stubbed. Any other request method the handler calls returns
        // Mockito's default value, such as null or 0.
        final HttpServletRequest httpServletRequest = Mockito.mock(HttpServletRequest.class);

        final ServletInputStream servletInputStream = new ServletInputStreamWrapper(input);
        when(httpServletRequest.getInputStream()).thenReturn(servletInputStream);

        final NspServletRequest nspServletRequest = new NspServletRequest(httpServletRequest);
        // The stream is kept in the field so close() can release it; the AfterEach pool check
        // depends on that.
        nspServletInputStream = nspServletRequest.getNspServletInputStream();

        // buffer() is called here, before any handler reads the request.
        nspServletInputStream.buffer();

        return nspServletRequest;
    }

    protected NspServletResponse response(final String respondXml, final boolean writer) throws IOException {

        final InputStream input = ParseTest.class.getClassLoader().getResourceAsStream(respondXml);
        assertNotNull(input, "Could not find the respond Xml.");

        // The writer flag decides which response API is used. Both paths must end up with the same
        // byte count the handler records.
        if (writer) {
            final HttpServletResponse httpServletResponse = Mockito.mock(HttpServletResponse.class);
            // The underlying writer's output goes into a ByteArrayOutputStream that is never read.
            // The encoding is stubbed to utf-8, the same charset the loop below uses to count
            // bytes.
            when(httpServletResponse.getWriter()).thenReturn(new PrintWriter(new ByteArrayOutputStream()));
            when(httpServletResponse.getCharacterEncoding()).thenReturn("utf-8");
            nspServletResponse = new NspServletResponse(httpServletResponse);
            final PrintWriter nspPrintWriter = nspServletResponse.getWriter();
            // Characters are read 1024 at a time; a chunk of 1024 characters can count more than
            // 1024 bytes.
            char[] buffer = new char[1024];
            // InputStreamReader without a charset decodes with the platform default. The byte
            // count matches the file only when that default agrees with the file's encoding.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            int length = reader.read(buffer);

            // read returns -1 at end of input and otherwise the number of characters placed in
            // buffer.
            while (length != -1) {
                // Count bytes written
                this.written += new String(buffer, 0, length).getBytes("utf-8").length;
                // Only the first length characters are written, because the last read usually
                // fills the buffer only part way.
                nspPrintWriter.write(buffer, 0, length);
                length = reader.read(buffer);
            }

            // Flushing pushes any characters still held by the writer through NspServletResponse
            // before the response is handled.
            nspPrintWriter.flush();

        } else {
            final HttpServletResponse httpServletResponse = Mockito.mock(HttpServletResponse.class);
            // A wrapper with no target serves as the container's output stream, since the bytes
            // themselves are not checked.
            final ServletOutputStream servletOutputStream = new ServletOutputStreamWrapper();
            when(httpServletResponse.getOutputStream()).thenReturn(servletOutputStream);

            nspServletResponse = new NspServletResponse(httpServletResponse);
            // Writes go to the stream returned by NspServletResponse, not to the wrapper directly,
            // so the response wrapper sees every byte.
            final ServletOutputStream nspServletOutputStream = nspServletResponse.getOutputStream();

            byte[] buffer = new byte[1024];
            int length = input.read(buffer);

            while (length != -1) {
                // Bytes are counted raw, with no re-encoding.
                this.written += length;
                nspServletOutputStream.write(buffer, 0, length);
                length = input.read(buffer);
            }

            // Flushes before handleResponse is called, so every buffered byte has passed through
            // the response wrapper.
            nspServletOutputStream.flush();
        }
        input.close();

        // The response is also stored in the nspServletResponse field, so close() can call
        // flushBuffers() on it.
        return nspServletResponse;
    }
}
