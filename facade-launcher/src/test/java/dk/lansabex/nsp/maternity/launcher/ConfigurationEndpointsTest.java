/*
 * Once for the class, copies maternity.properties into a settings file in which every back-end URL
 * points at a free localhost port, then starts StandIns and all deployments on a free port. The
 * client-state and maternity SOAP URLs get the same port, so they share one HttpServer;
 * pdfServiceUrl keeps the value from maternity.properties. The tests send real HTTP calls with a
 * citizen's bearer token and share server state. The client-state back end keeps the checklist
 * between calls, so the item ids differ between tests (c1, c2, c9, c7, s1), and the app test ends
 * by deleting what it wrote.
 */
package dk.lansabex.nsp.maternity.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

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
 * The configuration endpoints (/configuration/v1) of the facade server as the launcher starts it,
 * with the stand-in back ends on free ports of this machine.
 */
class ConfigurationEndpointsTest {

  static final String EPISODE = "X-NSP-GM-Episode-Of-Care-Identifier";
  static final String PATIENT = "X-NSP-GM-Patient-Identifier";
  static final String CITIZEN = "0707071234";

  /**
   * Set by start and closed by stop; shared by every test of the class.
   */
  static StandIns standIns;
  static FacadeServer server;
  static final HttpClient HTTP = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception {
    Properties settings = new Properties();
    // The loaded values are the base; only the URLs set below are replaced.
    try (InputStream in = AppConfiguration.class.getClassLoader().getResourceAsStream("maternity.properties")) {
      settings.load(in);
    }
    // freePort has already closed its socket, so the port is free when asked but is not held for
    // this test.
    int soap = freePort();
    settings.setProperty("clientStateServiceUrl", "http://localhost:" + soap + "/clientstate/ClientStateService");
    settings.setProperty("maternityServiceUrl", "http://localhost:" + soap + "/gms/MaternityService");
    settings.setProperty("sosiStsUrl", "http://localhost:" + freePort() + "/sts");
    settings.setProperty("soresUrl", "http://localhost:" + freePort() + "/sores");
    settings.setProperty("jiraUrl", "http://localhost:" + freePort());
    Path file = Files.createDirectories(Path.of("target")).resolve("test-maternity.properties");
    try (OutputStream out = Files.newOutputStream(file)) {
      settings.store(out, "facade-launcher test");
    }
    // Every AppConfiguration created after this reads the written file; the property stays set for
    // the rest of the JVM.
    System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
    standIns = StandIns.start(new AppConfiguration());
    // Port 0, so call reads the actual port through getPort.
    server = FacadeServer.start(0, Deployments.ALL);
  }

  @AfterAll
  static void stop() throws Exception {
    // The facade server is closed before the back ends it calls.
    server.close();
    standIns.close();
  }

  @Test
  void appFacadeKeepsTheCitizensChecklistAndDateOfBirthInClientState() throws Exception {
    String app = "/app/configuration/v1";
    // Before anything is stored for the citizen, the date of birth comes back as null.
    assertEquals("{\"dateOfBirth\":null}", call("GET", app + "/dateOfBirth", null, true).body());

    // a new item is created, a known one updated (which needs no patient header); only checked
    // items are listed
    call("PUT", app + "/checklist/c1", "{\"id\":\"c1\",\"checked\":true}", true);
    call("PUT", app + "/checklist/c2", "{\"id\":\"c2\",\"checked\":true}", true);
    // With patient false, call does not require success, so the status is checked here instead.
    HttpResponse<String> updated = call("PUT", app + "/checklist/c2", "{\"id\":\"c2\",\"checked\":false}", false);
    assertEquals(200, updated.statusCode());
    assertEquals("{\"id\":\"c2\",\"checked\":false}", updated.body());
    // c2 was set to unchecked above, which leaves only c1 in the list.
    assertEquals("[\"c1\"]", call("GET", app + "/checklist", null, true).body());

    call("PUT", app + "/dateOfBirth", "{\"dateOfBirth\":\"2021-05-01\"}", true);
    assertEquals("{\"dateOfBirth\":\"2021-05-01\"}", call("GET", app + "/dateOfBirth", null, true).body());

    // DELETE on the base path clears both the checklist and the date, as the two GETs after it
    // show.
    assertEquals(204, call("DELETE", app, null, true).statusCode());
    assertEquals("[]", call("GET", app + "/checklist", null, true).body());
    assertEquals("{\"dateOfBirth\":null}", call("GET", app + "/dateOfBirth", null, true).body());
  }

  @Test
  void requestsBreakingTheConstraintsAreBadRequestProblems() throws Exception {
    // A new item without the patient header gives a 400 problem whose body names the missing
    // header.
    HttpResponse<String> response = call("PUT", "/app/configuration/v1/checklist/c9", "{\"id\":\"c9\",\"checked\":true}", false);
    assertEquals(400, response.statusCode());
    assertEquals("application/problem+json", response.headers().firstValue("Content-Type").orElse(""));
    assertTrue(response.body().contains("\"name\":\"" + PATIENT + "\""), response.body());

    // checked by Bean Validation before the resource runs: a required header, a required field
    HttpResponse<String> noEpisode = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + "/app/configuration/v1/checklist"))
        .header("Authorization", "Bearer " + JWT.create().withSubject(CITIZEN).sign(Algorithm.HMAC256("test"))).build(),
        HttpResponse.BodyHandlers.ofString());
    // This request is built by hand, without the episode header that call always adds.
    assertEquals(400, noEpisode.statusCode(), noEpisode.body());
    // The body lacks the checked field, and the problem names that field.
    HttpResponse<String> noChecked = call("PUT", "/app/configuration/v1/checklist/c7", "{\"id\":\"c7\"}", false);
    assertEquals(400, noChecked.statusCode());
    assertTrue(noChecked.body().contains("\"name\":\"checked\""), noChecked.body());
  }

  @Test
  void stubDeploymentServesTheStubService() throws Exception {
    // The same resource served through the stub deployment and its stub services.
    call("PUT", "/stub/configuration/v1/checklist/s1", "{\"id\":\"s1\",\"checked\":true}", true);
    assertEquals("[\"s1\"]", call("GET", "/stub/configuration/v1/checklist", null, true).body());
  }

  /** A call with the citizen's bearer token and the episode header; the patient header if asked. */
  private static HttpResponse<String> call(String method, String path, String json, boolean patient) throws Exception {
    // The token's subject is the citizen number, and the episode header is always sent.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
        .header("Authorization", "Bearer " + JWT.create().withSubject(CITIZEN).sign(Algorithm.HMAC256("test")))
        .header(EPISODE, "episode-1")
        .header("Content-Type", "application/json")
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (patient) {
      request.header(PATIENT, CITIZEN);
    }
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // Only calls that carry the patient header must succeed (status below 300); the others return
    // any status for the caller to check.
    assertTrue(response.statusCode() < 300 || !patient, method + " " + path + ": " + response.statusCode() + " " + response.body());
    return response;
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system choose; try-with-resources closes the socket before the number is
    // returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
