/*
 * Starts the launcher as exec:exec does, on a free port, and sends it MTOM DGWS requests: one whose
 * XOP part holds the ID card's certificate and whose body carries no value, which the service
 * answers as plain SOAP naming the caller, and the client's own, whose value comes back in an XOP
 * part of an MTOM answer.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccessHandlerLauncherTest {

    /**
     * The servlet's caller text (user type, identifier, given name and surname), which appears in
     * both SOAP and MTOM answers.
     */
    private static final String CALLER = "<caller>HealthcareProfessional 0611809735 Charles Babbage</caller>";
    private static URI service;

    /**
     * Runs once for the class; the launcher then serves every test from the same port.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the system choose a free port. The socket is closed before the launcher
        // binds the port, which the launcher reads through the launcher.port property.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("launcher.port", String.valueOf(socket.getLocalPort()));
        }
        // main returns once the server has started, so the tests can send requests right away.
        AccessHandlerLauncher.main(new String[0]);
        service = URI.create("http://localhost:" + System.getProperty("launcher.port") + "/service/soap");
    }

    @Test
    void mtomRequestWithoutValueIsAnsweredAsSoap() throws Exception {
        String envelope;
        try (NspSoapClient client = NspSoapClient.builder().build()) {
            // build signs the envelope without sending it, so the test can reframe it as MTOM
            // itself.
            envelope = client.request(service, "urn:accesshandler-launcher#Hello").as(EmployeeIdentities.lægeCharlesBabbage())
                    .build("<Hello xmlns=\"urn:accesshandler-launcher\"/>");
        }
        // Captures the Base64 text of the first X509Certificate element in the signed envelope.
        Matcher certificate = Pattern.compile("X509Certificate[^>]*>([^<]+)<").matcher(envelope);
        assertTrue(certificate.find());
        // The servlet's own MTOM framing, split where its text value goes, so the certificate's bytes go there instead
        String[] parts = CallerServlet.mtom(envelope.substring(0, certificate.start(1))
                + "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:value\"/>"
                + envelope.substring(certificate.end(1)), "\0").split("\0");
        // The servlet's framing puts a NUL in place of the value, so splitting there gives the
        // framing before and after the binary part. This needs an envelope that contains no NUL.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(parts[0].getBytes(StandardCharsets.UTF_8));
        // The XML text holds line breaks and encoded carriage returns. The references are removed,
        // and the MIME decoder skips the line breaks, which leaves the raw certificate bytes for
        // the XOP part.
        body.writeBytes(Base64.getMimeDecoder().decode(certificate.group(1).replace("&#13;", "")));
        body.writeBytes(parts[1].getBytes(StandardCharsets.UTF_8));

        // The body is sent as bytes, because the certificate's bytes are not valid UTF-8 text.
        HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(service)
                .header("Content-Type", CallerServlet.MTOM)
                .header("SOAPAction", "\"urn:accesshandler-launcher#Hello\"")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        // A 200 shows the access handler accepted the card with the certificate restored from the
        // XOP part.
        assertEquals(200, response.statusCode(), response.body());
        // The body has no value element, so the servlet answers plain SOAP rather than MTOM.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        assertTrue(response.body().contains(CALLER), response.body());
    }

    @Test
    void mtomRequestWithValueIsAnsweredAsMtom() throws Exception {
        HttpResponse<String> response;
        try (NspSoapClient client = NspSoapClient.builder().build()) {
            // sendMtom signs the envelope with the value inline, then moves the value into an XOP
            // part.
            response = SoapClient.sendMtom(service, client.request(service, "urn:accesshandler-launcher#Hello").as(EmployeeIdentities.lægeCharlesBabbage()));
        }

        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("multipart/related"));
        assertTrue(response.body().contains(CALLER), response.body());
        assertTrue(response.body().contains("href=\"cid:value\""), response.body());
        // The value comes back unencoded in the binary part the answer's xop:Include names.
        assertTrue(response.body().contains("Content-Id: <value>\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nA small binary value\r\n"));
    }
}
