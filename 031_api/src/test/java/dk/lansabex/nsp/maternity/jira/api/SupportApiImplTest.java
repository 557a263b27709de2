/*
 * Exercises the support service's resources through RESTEasy's in-memory dispatcher, once with the
 * context SpringContext builds against a local JiraServer and once with StubSpringContext. Each
 * call carries an unsigned JWT whose subject JiraApiSubjectFilter puts on the thread, and that
 * subject decides whose tickets are listed, counted or marked. Several tests check results on the
 * Jira server itself, reading issues or posting comments as another account over its REST API.
 */
package dk.lansabex.nsp.maternity.jira.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.ProblemDetailsExceptionMapper;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.jira.spring.SpringContext;
import dk.lansabex.nsp.maternity.jira.spring.StubSpringContext;
import dk.lansabex.stubs.jira.JiraServer;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.ws.rs.ext.ContextResolver;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

/**
 * The support service's resources as its deployment serves them, started by 030's SpringContext
 * against the Jira stand-in, and by 032's StubSpringContext: feedback, categories, a user's own
 * tickets and their unread messages, identified by the bearer token's subject.
 */
class SupportApiImplTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared by every test in any order, so issues filed by one test stay on the Jira server and
     * in the stub for the rest, and counts are only checked per subject.
     */
    private static JiraServer jira;
    private static Dispatcher real;
    private static Dispatcher stub;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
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
        // Set before either listener runs, so configuration read while the contexts start points
        // at the local server.
        System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
        real = dispatcher(new SpringContext());
        stub = dispatcher(new StubSpringContext());
    }

    @AfterAll
    static void stop() {
        jira.stop();
        System.clearProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY);
    }

    private static Dispatcher dispatcher(ServletContextListener listener) {
        MockServletContext servletContext = new MockServletContext();
        // Runs the listener's start-up as a servlet container would, on a mock servlet context.
        listener.contextInitialized(new ServletContextEvent(servletContext));
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        // Makes that same servlet context injectable with @Context, so the resources see the
        // context the listener was started with.
        dispatcher.getDefaultContextObjects().put(ServletContext.class, servletContext);
        // Per-request resources get a fresh instance for each call, so any state kept between
        // calls lives in the Spring context and not in the resource.
        dispatcher.getRegistry().addPerRequestResource(FeedbackBackApiImpl.class);
        dispatcher.getRegistry().addPerRequestResource(SupportApiImpl.class);
        dispatcher.getProviderFactory().register(RequestContext.class);
        // Reads the bearer token's subject into JiraApiSubjectContext before the resource runs and
        // clears it once the response is written.
        dispatcher.getProviderFactory().register(JiraApiSubjectFilter.class);
        dispatcher.getProviderFactory().register(ProblemDetailsExceptionMapper.class);
        dispatcher.getProviderFactory().register(ResteasyJackson2Provider.class);
        // ResteasyJackson2Provider asks a ContextResolver<ObjectMapper> for its mapper, so bodies
        // are read and written with CommonConfiguration's mapper instead of a default one.
        dispatcher.getProviderFactory().registerProviderInstance(new ContextResolver<ObjectMapper>() {
            private final ObjectMapper mapper = new CommonConfiguration().objectMapper();

            @Override
            public ObjectMapper getContext(Class<?> type) {
                return mapper;
            }
        });
        return dispatcher;
    }

    private static MockHttpResponse call(Dispatcher dispatcher, String method, String path, String subject, Object body) throws Exception {
        MockHttpRequest request = MockHttpRequest.create(method, path).accept("application/json");
        if (subject != null) {
            // Algorithm.none gives an unsigned token, and the filter decodes it without verifying,
            // so only the subject matters; a null subject sends no Authorization header at all.
            request.header("Authorization", "Bearer " + JWT.create().withSubject(subject).sign(Algorithm.none()));
        }
        if (body != null) {
            request.contentType("application/json").content(JSON.writeValueAsBytes(body));
        }
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    private static JsonNode ok(MockHttpResponse response) throws Exception {
        // The body is the failure message, so a problem answer is shown when the call fails.
        assertEquals(200, response.getStatus(), response.getContentAsString());
        return JSON.readTree(response.getContentAsString());
    }

    /**
     * A ticket body in the CreateSupportEntityRequest shape; the description is derived from the
     * topic, so tickets differ only by category and topic.
     */
    private static JsonNode ticket(String categoryId, String topic) {
        return JSON.createObjectNode().put("categoryId", categoryId).put("topic", topic)
                .put("description", topic + ", mere om det").put("email", "anna@example.org");
    }

    /** What the Jira stand-in holds: GET or POST (a body) as the given account. */
    private static JsonNode jira(String path, String account, String body) throws Exception {
        // The account is given as user:password and sent Base64-encoded as Basic credentials;
        // passing a body turns the GET into a POST.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + jira.getPort() + "/rest/api/2" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json");
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return JSON.readTree(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void feedbackBecomesAFeedbackIssueWithTheRatingInTheSummary() throws Exception {
        JsonNode created = ok(call(real, "POST", "/feedback/v1", "anna", JSON.createObjectNode().put("rating", 5).put("comment", "Dejlig app")));

        // The issue is read back under the id the service answered with; rating 5 becomes the
        // summary RATING SCORE 5 and the comment becomes the description.
        JsonNode fields = jira("/issue/" + created.path("id").asText(), "facade:secret", null).path("fields");
        assertEquals("Feedback", fields.path("issuetype").path("name").asText());
        assertEquals("RATING SCORE 5", fields.path("summary").asText());
        assertEquals("Dejlig app", fields.path("description").asText());
    }

    @Test
    void theCategoriesAreTheIssueTypesShownInTheApp() throws Exception {
        JsonNode categories = ok(call(real, "GET", "/support/v1/category", null, null));

        // Compared as whole JSON text, so the count, order and properties of the categories must
        // all match: two issue types, each with id before name.
        assertEquals("[{\"id\":\"10002\",\"name\":\"Teknisk problem\"},{\"id\":\"10003\",\"name\":\"Spørgsmål om graviditeten\"}]",
                categories.toString());
    }

    @Test
    void aUsersTicketsAndTheirUnreadMessages() throws Exception {
        // Two subjects each file one ticket, and the first subject's listing must hold only its
        // own, which shows that tickets are told apart by subject.
        ok(call(real, "POST", "/support/v1", "anna-1", ticket("10002", "Kan ikke logge ind")));
        String bobs = ok(call(real, "POST", "/support/v1", "bob-2", ticket("10003", "Bobs spørgsmål"))).path("id").asText();

        JsonNode tickets = ok(call(real, "GET", "/support/v1", "anna-1", null));
        assertEquals(1, tickets.size());
        JsonNode annas = tickets.get(0);
        assertEquals("Kan ikke logge ind", annas.path("topic").asText());
        assertEquals("anna@example.org", annas.path("email").asText());
        assertEquals("Teknisk problem", annas.path("category").path("name").asText());
        // No comment has been posted yet, so nothing is unread and the count is 0.
        assertEquals(false, annas.path("unreadMessages").asBoolean());
        assertEquals(0, ok(call(real, "GET", "/support/v1/unreadMessages", "anna-1", null)).path("unreadMessages").asInt());

        String issueId = annas.path("issueId").asText();
        // Answers are posted straight to Jira under the support account, one on each ticket.
        jira("/issue/" + issueId + "/comment", "support:support", "{\"body\":\"Prøv at logge ind igen\"}");
        jira("/issue/" + bobs + "/comment", "support:support", "{\"body\":\"Til Bob\"}");
        // The comment now appears on the ticket with the author's Jira display name, and the count
        // becomes 1.
        JsonNode message = ok(call(real, "GET", "/support/v1", "anna-1", null)).get(0).path("messages").get(0);
        assertEquals("Jordemoderens support", message.path("author").path("displayName").asText());
        assertEquals("Prøv at logge ind igen", message.path("body").asText());
        assertEquals(1, ok(call(real, "GET", "/support/v1/unreadMessages", "anna-1", null)).path("unreadMessages").asInt());

        // Marking read answers 204 with no body and clears only this ticket; the other subject's
        // unread comment still counts 1.
        assertEquals(204, call(real, "PUT", "/support/v1/" + issueId + "/markMessagesAsRead", "anna-1", null).getStatus());
        assertEquals(0, ok(call(real, "GET", "/support/v1/unreadMessages", "anna-1", null)).path("unreadMessages").asInt());
        assertEquals(1, ok(call(real, "GET", "/support/v1/unreadMessages", "bob-2", null)).path("unreadMessages").asInt());
    }

    @Test
    void aTicketJiraRefusesIsABadGatewayProblem() throws Exception {
        // The category id 10001x names no issue type, so Jira refuses the create; the service
        // answers 502 and the problem body repeats that status.
        MockHttpResponse response = call(real, "POST", "/support/v1", "anna-1", ticket("10001x", "Ukendt kategori"));

        assertEquals(502, response.getStatus());
        assertEquals(502, JSON.readTree(response.getContentAsString()).path("status").asInt());
    }

    @Test
    void theStubServesFeedbackAndSupport() throws Exception {
        ok(call(stub, "POST", "/feedback/v1", "carl", JSON.createObjectNode().put("rating", 3).put("comment", "Stub")));
        // The stub's category ids are not assumed; the first one listed is used.
        String category = ok(call(stub, "GET", "/support/v1/category", null, null)).get(0).path("id").asText();
        ok(call(stub, "POST", "/support/v1", "carl", ticket(category, "Stub-sag")));

        JsonNode tickets = ok(call(stub, "GET", "/support/v1", "carl", null));
        assertEquals("Stub-sag", tickets.get(0).path("topic").asText());
        // Another subject sees none of the tickets filed here.
        assertEquals(0, ok(call(stub, "GET", "/support/v1", "dora", null)).size());
        // Marking read on the stub also answers 204, after which the unread count is 0.
        assertEquals(204, call(stub, "PUT", "/support/v1/" + tickets.get(0).path("issueId").asText() + "/markMessagesAsRead", "carl", null).getStatus());
        assertEquals(0, ok(call(stub, "GET", "/support/v1/unreadMessages", "carl", null)).path("unreadMessages").asInt());
    }
}
