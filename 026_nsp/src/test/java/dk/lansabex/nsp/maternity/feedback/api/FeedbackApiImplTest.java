/*
 * Drives POST /feedback/v1 through RESTEasy's in-memory dispatcher against two Spring wirings of
 * one resource. One wiring files feedback as issues on a local JiraServer, and the other keeps it
 * in FeedbackServiceStub. Before either context is built, start points jiraUrl at that server in a
 * temporary settings file. Each test then checks the issue read back over Jira's REST API or the
 * problem body that was answered.
 */
package dk.lansabex.nsp.maternity.feedback.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.stubs.jira.JiraServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockServletContext;

/**
 * POST /feedback/v1 through the facade's resource, wired as a facade deployment wires it (its
 * Spring context under APPLICATION_CONTEXT_WEB_FACADE, @PostConstruct run by the host): with the
 * real feedback configuration the feedback becomes an issue in the Jira stand-in; with the stub
 * configuration it stays in memory.
 */
class FeedbackApiImplTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Built once in start and shared by all tests, which run in no fixed order, so issues on the
     * Jira server and entries in the stub's list pile up across tests.
     */
    private static JiraServer jira;
    private static Dispatcher real;
    private static Dispatcher stub;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Port 0 is passed to start, and the port getPort then reports is used both for jiraUrl
        // and for reading issues back.
        jira = JiraServer.fromDataFile(null).start(0);
        Properties settings = new Properties();
        try (InputStream in = AppConfiguration.class.getClassLoader().getResourceAsStream(AppConfiguration.DEFAULT_RESOURCE)) {
            settings.load(in);
        }
        settings.setProperty("jiraUrl", "http://localhost:" + jira.getPort());
        Path file = dir.resolve("maternity.properties");
        try (var out = Files.newOutputStream(file)) {
            settings.store(out, null);
        }
        // Must be set before the contexts below are built, so configuration read while they start
        // finds the local jiraUrl rather than the packaged one.
        System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
        real = dispatcher("feedback-real.xml");
        stub = dispatcher("feedback-stub.xml");
    }

    @AfterAll
    static void stop() {
        jira.stop();
        // Cleared so later test classes in the same JVM do not read the temporary file, which
        // JUnit deletes.
        System.clearProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY);
    }

    private static Dispatcher dispatcher(String springXml) throws Exception {
        MockServletContext servletContext = new MockServletContext();
        servletContext.setAttribute("APPLICATION_CONTEXT_WEB_FACADE", new ClassPathXmlApplicationContext(springXml));
        FeedbackApiImpl resource = new FeedbackApiImpl();
        // No servlet container injects this field, so the test sets it, and sets it first so it is
        // in place when the @PostConstruct methods run.
        resource.servletContext = servletContext;
        // Invokes each declared @PostConstruct method, as the host would; setAccessible lets a
        // private one run, and methods inherited from a superclass are not searched.
        for (Method method : FeedbackApiImpl.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(PostConstruct.class)) {
                method.setAccessible(true);
                method.invoke(resource);
            }
        }
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        // One singleton instance serves every request, so its service's state, such as the stub's
        // list, lasts for the whole class.
        dispatcher.getRegistry().addSingletonResource(resource);
        dispatcher.getProviderFactory().register(RequestContext.class);
        dispatcher.getProviderFactory().register(ProblemDetailsExceptionMapper.class);
        dispatcher.getProviderFactory().register(ResteasyJackson2Provider.class);
        return dispatcher;
    }

    /**
     * A null rating or comment is sent as JSON null, and a null platform leaves the header out
     * altogether, which is how the missing-header case is made.
     */
    private static MockHttpResponse post(Dispatcher dispatcher, String platform, Integer rating, String comment) throws Exception {
        MockHttpRequest request = MockHttpRequest.post("/feedback/v1").contentType("application/json")
                .content(JSON.writeValueAsBytes(JSON.createObjectNode().put("rating", rating).put("comment", comment)));
        if (platform != null) {
            request.header("X-NSP-GM-Platform", platform);
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    /** Posts feedback and reads back the issue the Jira stand-in holds for it. */
    private static JsonNode postedIssue(String platform, Integer rating, String comment) throws Exception {
        MockHttpResponse response = post(real, platform, rating, comment);
        assertEquals(200, response.getStatus(), response.getContentAsString());
        String id = JSON.readTree(response.getContentAsString()).path("id").asText();
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://localhost:" + jira.getPort() + "/rest/api/2/issue/" + id))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("facade:secret".getBytes(StandardCharsets.UTF_8)))
                .build();
        return JSON.readTree(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body()).path("fields");
    }

    @Test
    void iosFeedbackBecomesAJiraIssueWithTheIosComponentAndTheRatingAsLabel() throws Exception {
        JsonNode fields = postedIssue("ios", 4, "Rigtig fin app\nMen kalenderen er svær at finde");

        // The platform value ios becomes the component named iOS and rating 4 the single label
        // "4"; the summary is the comment's first line and the description the whole comment.
        assertEquals("10001", fields.path("issuetype").path("id").asText());
        assertEquals("MAT", fields.path("project").path("key").asText());
        assertEquals("iOS", fields.path("components").get(0).path("name").asText());
        assertEquals("[\"4\"]", fields.path("labels").toString());
        assertEquals("Rigtig fin app", fields.path("summary").asText());
        assertEquals("Rigtig fin app\nMen kalenderen er svær at finde", fields.path("description").asText());
    }

    @Test
    void aSummaryOver255CharactersIsCutTo251AndDots() throws Exception {
        String longLine = "a".repeat(300);

        // Traced: a 300-character first line exceeds 255, so it is cut to 251 characters plus
        // three dots, 254 in all; a second line changes nothing, since only the first line is
        // summarised; exactly 255 characters stays whole.
        assertEquals("a".repeat(251) + "...", postedIssue("web", 3, longLine).path("summary").asText());
        assertEquals("a".repeat(251) + "...", postedIssue("web", 3, longLine + "\nmore").path("summary").asText());
        assertEquals("a".repeat(255), postedIssue("web", 3, "a".repeat(255)).path("summary").asText());
    }

    @Test
    void anUnknownOrMissingPlatformIsABadRequestProblem() throws Exception {
        // Both wirings must reject alike: an unknown value and a missing header each give 400,
        // with the first invalid-params entry naming the platform header.
        for (Dispatcher dispatcher : new Dispatcher[] {real, stub}) {
            for (String platform : new String[] {"blackberry", null}) {
                MockHttpResponse response = post(dispatcher, platform, 4, "Hej");

                assertEquals(400, response.getStatus());
                JsonNode problem = JSON.readTree(response.getContentAsString());
                assertEquals("header:X-Platform", problem.path("invalid-params").get(0).path("path").asText());
            }
        }
    }

    @Test
    void anIssueJiraRefusesIsABadGatewayProblem() throws Exception {
        // An empty comment is sent; Jira's 400 refusal comes back as 502 Bad Gateway, with the
        // detail naming the status Jira returned.
        MockHttpResponse response = post(real, "ios", 4, "");

        assertEquals(502, response.getStatus());
        JsonNode problem = JSON.readTree(response.getContentAsString());
        assertEquals("Der skete en fejl under viderekaldet", problem.path("title").asText());
        assertTrue(problem.path("detail").asText().startsWith("Viderekaldet til Feedback Serveren returnerede en 400: "), problem.toString());
    }

    @Test
    void theStubKeepsTheFeedback() throws Exception {
        // Ids count the stub's stored entries, which other tests may already have added to, so
        // only the step of one between two consecutive posts is checked.
        MockHttpResponse first = post(stub, "android", 2, "Stub");
        MockHttpResponse second = post(stub, "web", 5, "Stub igen");

        assertEquals(200, second.getStatus());
        assertEquals(JSON.readTree(first.getContentAsString()).path("id").asInt() + 1, JSON.readTree(second.getContentAsString()).path("id").asInt());
    }
}
