/*
 * Runs the maternity folder client end to end against two local servers: an HTTP server that
 * parses and records each SOAP request body and answers every one with the same GetResponse, and
 * an STS server. start builds two client factories from the same configuration and port type,
 * which differ only in the boolean supplier they are given. Each test first fills the
 * RequestContext through request(), then makes calls, then inspects the recorded Documents by call
 * index. The recorded list is static, so endRequest must clear it (and close the context) before
 * the next test reads index 0 again.
 */
package dk.lansabex.nsp.maternity.data.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpServer;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.spring.ClientConfiguration;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.stubs.sts.StsServer;
import dk.sosi.seal.xml.XmlSignatures;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A maternity card read through the client the factory makes, against a minimal GMS fake that
 * records the SOAP request and answers with one ClinicalDocument: by DGWS for the health
 * professional (the login stand-in's ID card in the header) and by IDWS for the citizen (an
 * identity token from the STS stand-in, the call signed with the facade's key).
 */
class MaternityFolderClientTest {

    /**
     * Namespace URIs that header() and text() match with getElementsByTagNameNS; they must equal
     * the URIs the client writes, whatever prefixes it uses.
     */
    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String MATERNITY = "http://jalrovel.dk/maternity/2020/11/";
    /**
     * The fixed answer to every request; its title ends in one surrogate-pair character, which the
     * DGWS test expects to keep and the IDWS test expects to be removed.
     */
    static final String RESPONSE = "<soap:Envelope xmlns:soap='" + SOAP + "'><soap:Body>"
            + "<tra:GetResponse xmlns:tra='http://www.w3.org/2011/03/ws-tra'><tra:Representation>"
            + "<ClinicalDocument xmlns='urn:hl7-org:v3'><title>Svangerskab \uD83E\uDD30</title></ClinicalDocument>"
            + "</tra:Representation></tra:GetResponse></soap:Body></soap:Envelope>";

    /**
     * Bound to loopback port 0, so a free port is chosen; the configuration reads the actual port
     * back from getAddress().
     */
    private static HttpServer gms;
    private static StsServer sts;
    private static SealContext sealContext;
    private static MaternityFolderClientFactory dgws;
    private static MaternityFolderClientFactory idws;
    /**
     * Each request body, in arrival order, as a namespace-aware DOM; the tests pick requests by
     * call number.
     */
    private static final List<Document> received = new ArrayList<>();
    /**
     * request() fills this with the one-argument filter and endRequest closes it with the
     * two-argument one.
     */
    private final RequestContext requestContext = new RequestContext();

    @BeforeAll
    static void start() throws Exception {
        // A backlog of 0 lets the system choose its default queue length.
        gms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gms.createContext("/gms", exchange -> {
            // The body is parsed before any answer is sent; a parse failure surfaces as
            // IllegalStateException inside the handler.
            received.add(parse(exchange.getRequestBody().readAllBytes()));
            byte[] body = RESPONSE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is the UTF-8 byte count, not the char count, since the surrogate pair in
            // the title is two chars but four bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gms.start();
        // Port 0 again; getPort() is read later to build the STS URL.
        sts = new StsServer().start(0, "/sts");
        // Only the two endpoint URLs are overridden; every other setting comes from the base
        // AppConfiguration.
        AppConfiguration configuration = new AppConfiguration() {
            @Override
            public String getMaternityServiceUrl() {
                return "http://localhost:" + gms.getAddress().getPort() + "/gms";
            }

            @Override
            public String getSOSISTSUrl() {
                return "http://localhost:" + sts.getPort() + "/sts";
            }
        };
        // Kept in a field so the IDWS test can compare the signing certificate with this context's
        // system credential.
        sealContext = new SealContext(configuration);
        ClientConfiguration clients = new ClientConfiguration();
        // The supplier returning true gives the factory the DGWS test uses; the one on the next
        // statement returns false and serves the IDWS test, with all other arguments built the
        // same way.
        dgws = new MaternityFolderClientFactory(() -> true, clients.getMaternityPortType(configuration), new IDCardService(),
                new IdentityTokenService(sealContext), sealContext);
        idws = new MaternityFolderClientFactory(() -> false, clients.getMaternityPortType(configuration), new IDCardService(),
                new IdentityTokenService(sealContext), sealContext);
    }

    @AfterAll
    static void stop() {
        gms.stop(0);
        sts.stop();
    }

    @AfterEach
    void endRequest() throws Exception {
        // Closes the request context before the recorded list is cleared.
        requestContext.filter(null, null);
        received.clear();
    }

    /**
     * Mocks an incoming request carrying the patient, organisation SOR and Authorization headers;
     * the DGWS test passes null, the IDWS test a bearer JWT.
     */
    private void request(String authorization) throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString("X-NSP-GM-Patient-Identifier")).thenReturn("0707071234");
        when(request.getHeaderString("X-NSP-GM-Organization-Sor")).thenReturn("6071000016008");
        when(request.getHeaderString("Authorization")).thenReturn(authorization);
        // The header values read here reappear as patientId and callerSor in the SOAP body, as the
        // last two asserts of the DGWS test check.
        requestContext.filter(request);
    }

    @Test
    void healthProfessionalReadsByDgwsWithTheIdCard() throws Exception {
        request(null);
        PlainLoginFilter login = new PlainLoginFilter();
        login.init(null);
        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getSession()).thenReturn(mock(HttpSession.class));
        // Results are collected in a list because the filter-chain lambda cannot assign a local
        // variable.
        List<MaternityFolderClient.CDADocumentsResponse> responses = new ArrayList<>();

        // The client calls run inside the login filter's chain, so they happen while that login is
        // in effect.
        login.doFilter(httpRequest, null, (req, res) -> {
            responses.add(dgws.getClient().callGetAllMaternityCards());
            // A second call under the same login; the asserts below inspect this second request,
            // not the first.
            responses.add(dgws.getClient().callGetAllMaternityCards());
        });

        // On the DGWS path the surrogate-pair character in the title survives.
        assertEquals("Svangerskab \uD83E\uDD30", responses.get(0).getCdaDocuments().get(0).getTextContent());
        Document sent = received.get(1);
        // The first SAML Assertion in the SOAP header is taken as the ID card; its NameID and
        // signature are checked next.
        Element idCard = (Element) header(sent).getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertEquals("0101701234", text(idCard, SAML, "NameID"));
        XmlSignatures.verify(XmlSignatures.childSignature(idCard));
        // Exactly one wsse:Security element in the whole second request.
        assertEquals(1, sent.getElementsByTagNameNS(WSSE, "Security").getLength());
        assertEquals("4", text(header(sent), "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd", "SecurityLevel"));
        assertEquals("0707071234", text(sent.getDocumentElement(), MATERNITY, "patientId"));
        assertEquals("6071000016008", text(sent.getDocumentElement(), MATERNITY, "callerSor"));
    }

    @Test
    void citizenReadsByIdwsWithASignedIdentityToken() throws Exception {
        // The JWT subject is the same patient identifier that must come back as the token's
        // NameID.
        request("Bearer " + JWT.create().withSubject("0707071234").sign(Algorithm.HMAC256("app-secret")));

        MaternityFolderClient client = idws.getClient();
        MaternityFolderClient.CDADocumentsResponse response = client.callGetMaternityCardsByEpisodeOfCare("episode-1");

        // Emoji are taken out of the answer before it is read.
        assertEquals("Svangerskab ", response.getCdaDocuments().get(0).getTextContent());
        // Only one call was made, so it is request 0.
        Document sent = received.get(0);
        Element security = (Element) sent.getElementsByTagNameNS(WSSE, "Security").item(0);
        Element token = (Element) security.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertEquals("0707071234", text(token, SAML, "NameID"));
        // The signature is looked up as a direct child of the Security element, and the
        // certificate it verifies with must equal the system credential's.
        Element signature = XmlSignatures.childSignature(security);
        assertArrayEquals(sealContext.getCredentialVault().getSystemCredentialPair().getCertificate().getEncoded(),
                XmlSignatures.verify(signature).getEncoded());
        assertEquals("http://jalrovel.dk/maternity/2020/11#GetMaternity", text(header(sent), "http://www.w3.org/2005/08/addressing", "Action"));
        assertEquals("episode-1", text(sent.getDocumentElement(), MATERNITY, "pregnancy"));

        // A put through the IDWS client fails with ProblemDetailsException carrying status 405.
        ProblemDetailsException refused = assertThrows(ProblemDetailsException.class, () -> client.callPutMaternityCard(null));
        assertEquals(405, refused.getDetails().getStatus());
    }

    /**
     * First SOAP Header in the document; null if there is none.
     */
    private static Element header(Document document) {
        return (Element) document.getElementsByTagNameNS(SOAP, "Header").item(0);
    }

    /**
     * Text of the first matching descendant at any depth; throws NullPointerException if there is
     * no match.
     */
    private static String text(Element parent, String namespace, String localName) {
        return parent.getElementsByTagNameNS(namespace, localName).item(0).getTextContent();
    }

    /**
     * Namespace awareness is required for every getElementsByTagNameNS lookup; checked exceptions
     * are wrapped so the HTTP handler lambda can call this.
     */
    private static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
