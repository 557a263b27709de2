package dk.lansabex.nsp.maternity.pdf.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.StubConstants;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.service.CarePlanService;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.spring.DgwsIdwsClientType;
import dk.lansabex.stubs.pdf.PdfServer;
import dk.lansabex.stubs.sts.StsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The PDF resource as the web facade (DGWS, health professionals) and the app facade (IDWS,
 * citizens) deploy it, against the PDF component and STS stand-ins, with the in-memory data card
 * service and a care plan service of the test.
 */
class PdfApiImplTest {

    /**
     * The first episode id of StubConstants, which CarePlans accepts.
     */
    static final String EPISODE = StubConstants.getEpisodeOfCareIds()[0];
    static final String CPR = StubConstants.getCpr();
    static final ObjectMapper JSON = new ObjectMapper();

    static PdfServer pdfComponent;
    static StsServer sts;
    static Path settings;
    static ClassPathXmlApplicationContext webFacade;
    static ClassPathXmlApplicationContext appFacade;
    static PdfApiImpl web;
    static PdfApiImpl app;
    /**
     * A new one for each test, because JUnit makes a test instance per test method; citizenRequest
     * feeds it a request and endRequest closes it.
     */
    final RequestContext requestContext = new RequestContext();

    /** The care plans of the stub's episodes of care. */
    public static class CarePlans implements CarePlanService {
        /**
         * A known episode gets a plan with id "plan-" plus the episode id, the given patient and
         * the title the tests look for; any other id throws ResourceNotFoundException.
         */
        @Override
        public CarePlan get(String episodeOfCareId, String loginSor, String patientId) throws ResourceNotFoundException {
            if (!Arrays.asList(StubConstants.getEpisodeOfCareIds()).contains(episodeOfCareId)) {
                throw new ResourceNotFoundException(episodeOfCareId);
            }
            return new CarePlan().id("plan-" + episodeOfCareId).patient(patientId).title("Svangreomsorg hos jordemoder");
        }

        /**
         * No test updates a care plan, so this is left unsupported.
         */
        @Override
        public CarePlan update(String id, String version, CarePlan carePlan, String loginSor, String patientId) {
            throw new UnsupportedOperationException();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, and getPort reads it back for the URLs below.
        pdfComponent = new PdfServer().start(0, "/pdf/PdfService");
        sts = new StsServer().start(0, "/sts");
        Properties properties = new Properties();
        // Starts from the default settings so that every other property keeps its value, and only
        // the two service URLs are replaced.
        try (InputStream in = AppConfiguration.class.getClassLoader().getResourceAsStream(AppConfiguration.DEFAULT_RESOURCE)) {
            properties.load(in);
        }
        properties.setProperty("pdfServiceUrl", "http://localhost:" + pdfComponent.getPort() + "/pdf/PdfService");
        properties.setProperty("sosiStsUrl", "http://localhost:" + sts.getPort() + "/sts");
        // A temporary file, removed again in stop.
        settings = Files.createTempFile("maternity", ".properties");
        try (OutputStream out = Files.newOutputStream(settings)) {
            properties.store(out, null);
        }
        System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, settings.toString());
        // true gives the web facade (DGWS), false gives the app facade (IDWS).
        webFacade = facadeContext(true);
        appFacade = facadeContext(false);
        web = deploy(webFacade);
        app = deploy(appFacade);
    }

    @AfterAll
    static void stop() throws Exception {
        // The contexts are closed first, before the settings they were built from and the servers
        // they call go away.
        webFacade.close();
        appFacade.close();
        System.clearProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY);
        Files.delete(settings);
        pdfComponent.stop();
        sts.stop();
    }

    @AfterEach
    void endRequest() throws Exception {
        // Calls RequestContext's two-argument filter with no request or response, ending what
        // citizenRequest began so the next test does not inherit it.
        requestContext.filter(null, null);
    }

    private static ClassPathXmlApplicationContext facadeContext(boolean dgws) {
        // false defers the refresh, so a bean factory post-processor can be added first.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] { "pdf-facade.xml" }, false);
        // Registered as a ready-made singleton before any bean is created, so beans of
        // pdf-facade.xml that need dgwsIdwsClientType get the chosen value.
        context.addBeanFactoryPostProcessor(factory -> factory.registerSingleton("dgwsIdwsClientType", new DgwsIdwsClientType(dgws)));
        // Loads the bean definitions, runs the post-processor and creates the beans.
        context.refresh();
        return context;
    }

    /** The resource as the host makes it: the servlet context injected, then its @PostConstruct hook. */
    private static PdfApiImpl deploy(ClassPathXmlApplicationContext context) throws Exception {
        PdfApiImpl resource = new PdfApiImpl();
        resource.servletContext = mock(ServletContext.class);
        // Both facades use this one attribute name; only the context returned differs.
        when(resource.servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE")).thenReturn(context);
        // Runs each @PostConstruct method declared on PdfApiImpl, as the host would; setAccessible
        // allows private ones, and inherited methods are not looked at.
        for (Method method : PdfApiImpl.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(PostConstruct.class)) {
                method.setAccessible(true);
                method.invoke(resource);
            }
        }
        return resource;
    }

    /** Serves the call as a signed-in health professional of the web facade. */
    private static byte[] asHealthProfessional(String episode) throws Exception {
        PlainLoginFilter login = new PlainLoginFilter();
        // The filter is initialised with no config, and its request has a mocked session.
        login.init(null);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(mock(HttpSession.class));
        // A one-element array, because the lambda cannot assign a local variable; it stays null if
        // the filter never calls the chain.
        byte[][] pdf = new byte[1][];
        // The resource runs inside doFilter, so it sees the login the filter sets up.
        login.doFilter(request, null, (req, res) -> pdf[0] = web.generatePdfForHealthcareProfessional(episode, CPR));
        return pdf[0];
    }

    /** A request of the app facade carrying the citizen's bearer JWT. */
    private void citizenRequest(String jwt) throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        // The header value is "Bearer " followed by the token.
        when(request.getHeaderString("Authorization")).thenReturn("Bearer " + jwt);
        requestContext.filter(request);
    }

    private static String text(byte[] pdf) throws Exception {
        // The try closes the loaded document after its text is taken.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    private static JsonNode mailbox() throws Exception {
        return JSON.readTree(new URL("http://localhost:" + pdfComponent.getPort() + "/pdf/PdfService/mailbox?citizen=" + CPR));
    }

    @Test
    void aHealthProfessionalGetsThePregnancyJournalOfTheEpisodeAsPdf() throws Exception {
        // The bytes from the resource are parsed as a PDF, so the test fails on anything that is
        // not a readable PDF.
        String text = text(asHealthProfessional(EPISODE));

        assertTrue(text.contains("Pregnancy journal"), text);
        assertTrue(text.contains("Cpr: " + CPR), text);
        assertTrue(text.contains("First names: Ronnie"), text);
        assertTrue(text.contains("Title: Svangreomsorg hos jordemoder"), text);
    }

    @Test
    void anUnknownEpisodeStillGivesAPdfWithoutPatientData() throws Exception {
        // CarePlans throws for this id, yet a PDF still comes back, without the CPR.
        String text = text(asHealthProfessional("no-such-episode"));

        assertTrue(text.contains("Pregnancy journal"), text);
        assertFalse(text.contains(CPR), text);
    }

    @Test
    void aCitizensPersonalAndEmployerDocumentationReachHerMailbox() throws Exception {
        // The token's subject is the citizen's CPR, and it is signed with HMAC-SHA256.
        citizenRequest(JWT.create().withSubject(CPR).sign(Algorithm.HMAC256("app-secret")));

        // The return values are not checked; the effect looked for is the two letters in the
        // mailbox.
        app.getPersonalDocumentation(EPISODE, CPR);
        app.getEmployerDocumentation(EPISODE, CPR);

        JsonNode letters = mailbox();
        // Exactly two letters, in call order: personal first, then employer.
        assertEquals(2, letters.size());
        JsonNode personal = letters.get(0);
        assertEquals("personal", personal.path("kind").asText());
        // JSON pointers reach into the letter data, here the CPR in the data card's personal
        // section.
        assertEquals(CPR, personal.at("/data/dataCard/personalDataSection/cpr").asText());
        assertEquals("Svangreomsorg hos jordemoder", personal.at("/data/carePlan/title").asText());
        JsonNode employer = letters.get(1).path("data");
        assertEquals("employer", letters.get(1).path("kind").asText());
        assertEquals(CPR, employer.path("patient").asText());
        assertEquals("Ronnie Johnny Lonnie", employer.path("name").asText());
        assertEquals("Hans Jakob Testrup", employer.path("practitionerName").asText());
        assertEquals("42424242", employer.path("practitionerPhone").asText());
        // Both sides use today's date, so the expected delivery date is today plus five months,
        // and the print date is today.
        assertEquals(LocalDate.now().plusMonths(5).toString(), employer.path("expectedDateOfDelivery").asText());
        assertEquals(LocalDate.now().toString(), employer.path("printDate").asText());
    }

    @Test
    void eachEndpointRefusesTheOtherSideWithMethodNotAllowed() {
        // Each facade refuses the other's endpoints: the app refuses the health professional's
        // PDF, and the web refuses both citizen documents.
        assertMethodNotAllowed("Endpoint is not supported for Citizen", () -> app.generatePdfForHealthcareProfessional(EPISODE, CPR));
        assertMethodNotAllowed("Endpoint is not supported for Healthcare professional", () -> web.getPersonalDocumentation(EPISODE, CPR));
        assertMethodNotAllowed("Endpoint is not supported for Healthcare professional", () -> web.getEmployerDocumentation(EPISODE, CPR));
    }

    private static void assertMethodNotAllowed(String detail, Executable call) {
        // The call must throw a problem-details exception with status 405 and exactly this detail
        // text.
        ProblemDetailsException e = assertThrows(ProblemDetailsException.class, call);
        assertEquals(405, e.getDetails().getStatus());
        assertEquals(detail, e.getDetails().getDetail());
    }
}
