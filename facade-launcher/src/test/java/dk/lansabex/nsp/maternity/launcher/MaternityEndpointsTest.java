/*
 * Once for the class, writes a settings file in which the maternity, client-state and PDF SOAP
 * URLs share one free localhost port, while the STS, SORES and Jira get one port each. It then
 * starts StandIns and all deployments. Every request goes through call. Web facade calls send
 * platform "web" and an organization SOR header, and app facade calls send platform "ios" with a
 * bearer JWT whose subject is the patient. One test creates a data card on the web facade, reads
 * it through the app facade and counts the stub deployment's cards; the other queries the lexicon.
 */
package dk.lansabex.nsp.maternity.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The maternity data API (/maternity/v1) as the launcher deploys it, with the stand-in back ends
 * on free ports: the web facade on the real services (DGWS, the login stand-in's midwife), the app
 * facade reading for the citizen (IDWS), the stub deployment on the code's stub data cards; and the
 * lexicon the facades serve.
 */
class MaternityEndpointsTest {

  static final String CITIZEN = "0707071234";
  static StandIns standIns;
  static FacadeServer server;
  static final HttpClient HTTP = HttpClient.newHttpClient();
  static final ObjectMapper JSON = new ObjectMapper();

  @BeforeAll
  static void start() throws Exception {
    Properties settings = new Properties();
    try (InputStream in = AppConfiguration.class.getClassLoader().getResourceAsStream("maternity.properties")) {
      settings.load(in);
    }
    int soap = freePort();
    for (String service : new String[] {"maternityServiceUrl/gms/MaternityService", "clientStateServiceUrl/clientstate/ClientStateService",
        "pdfServiceUrl/pdf/PdfService"}) {
      int slash = service.indexOf('/');
      settings.setProperty(service.substring(0, slash), "http://localhost:" + soap + service.substring(slash));
    }
    settings.setProperty("sosiStsUrl", "http://localhost:" + freePort() + "/sts");
    settings.setProperty("soresUrl", "http://localhost:" + freePort() + "/sores");
    settings.setProperty("jiraUrl", "http://localhost:" + freePort());
    // A file name of its own, apart from the one ConfigurationEndpointsTest writes, in the same
    // target directory.
    Path file = Files.createDirectories(Path.of("target")).resolve("maternity-endpoints.properties");
    try (OutputStream out = Files.newOutputStream(file)) {
      settings.store(out, "facade-launcher test");
    }
    System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
    standIns = StandIns.start(new AppConfiguration());
    server = FacadeServer.start(0, Deployments.ALL);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
    standIns.close();
  }

  @Test
  void eachDeploymentServesTheDataCards() throws Exception {
    // A POST with no body and no episode header on the web facade; the card it returns carries the
    // new episode identifier used below.
    HttpResponse<String> created = call("POST", "/web/maternity/v1/data-cards", null, CITIZEN, false);
    assertEquals(200, created.statusCode(), created.body());
    JsonNode card = JSON.readTree(created.body());
    assertEquals("active", card.path("documentStatus").asText());
    String episode = card.path("episodeOfCareIdentifier").asText();

    // The citizen reads the card; she has no document of her own to write to.
    HttpResponse<String> read = call("GET", "/app/maternity/v1/data-card", episode, CITIZEN, true);
    assertEquals(200, read.statusCode(), read.body());
    assertEquals(episode, JSON.readTree(read.body()).path("episodeOfCareIdentifier").asText());
    assertEquals("404DocumentId", JSON.readTree(read.body()).path("documentUniqueId").asText());

    // The stub deployment, queried for another patient number, must list exactly 3 cards.
    HttpResponse<String> stub = call("GET", "/stub/maternity/v1/data-cards", null, "0101010101", false);
    assertEquals(3, JSON.readTree(stub.body()).size(), stub.body());
  }

  @Test
  void theLexiconAnswersQueriesByTextAndCategory() throws Exception {
    JsonNode categories = JSON.readTree(call("GET", "/app/lexicon/v1/categories", null, CITIZEN, true).body());
    // Takes the category at index 1, so the test depends on the order in which the lexicon lists
    // its categories.
    String birth = categories.get(1).path("id").asText();
    HttpResponse<String> found = call("GET", "/app/lexicon/v1?query=blastocyst&categories=" + birth, null, CITIZEN, true);
    assertEquals(200, found.statusCode(), found.body());
    JsonNode posts = JSON.readTree(found.body()).path("posts");
    assertEquals(1, posts.size(), found.body());
    assertEquals("Fosterudvikling", posts.get(0).path("title").asText());

    // An unknown category id is rejected as a 400 problem rather than giving an empty result.
    HttpResponse<String> unknown = call("GET", "/app/lexicon/v1?categories=no-such-category", null, CITIZEN, true);
    assertEquals(400, unknown.statusCode());
    assertEquals("application/problem+json", unknown.headers().firstValue("Content-Type").orElse(""));
  }

  /** A call as the midwife of Jordemoderkonsultationen Nordby, or with the citizen's bearer token. */
  private static HttpResponse<String> call(String method, String path, String episode, String patient, boolean citizen) throws Exception {
    // The patient header is always sent; the platform header follows the citizen flag.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
        .header("X-NSP-GM-Patient-Identifier", patient)
        .header("X-NSP-GM-Platform", citizen ? "ios" : "web")
        .method(method, HttpRequest.BodyPublishers.noBody());
    // The episode header is sent only when one is given.
    if (episode != null) {
      request.header("X-NSP-GM-Episode-Of-Care-Identifier", episode);
    }
    // A citizen call carries a bearer token whose subject is the patient number; a web call sends
    // the organization SOR header instead and no token.
    if (citizen) {
      request.header("Authorization", "Bearer " + JWT.create().withSubject(patient).sign(Algorithm.HMAC256("test")));
    } else {
      request.header("X-NSP-GM-Organization-Sor", "6071000016008");
    }
    // The status is not checked here; each test asserts it.
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system choose, and the socket is closed before the number is returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
