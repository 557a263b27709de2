/*
 * Sends a DGWS and an OIO-IDWS request to the launcher's protected service and prints the
 * responses: the DGWS request as the test employee Charles Babbage (a signed user ID card), the
 * OIO-IDWS request as the test citizen Charles Babbage (a signed identity token, the request signed
 * with its holder-of-key). Both come from the test identity provider stand-in (stubs/nsp-test),
 * whose certificate authority the launcher trusts; run it in the launcher's folder, as
 * exec:exec@client does, so that both use the same one. Then it sends both once more as MTOM,
 * with a small binary value in an XOP part, and prints those responses too.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SoapClient {

    private static final String BODY = "<Hello xmlns=\"urn:accesshandler-launcher\"/>";
    private static final String VALUE = "A small binary value";

    public static void main(String[] args) throws Exception {
        URI service = URI.create("http://localhost:" + Integer.getInteger("launcher.port", 8080) + "/service/soap");
        try (NspSoapClient client = NspSoapClient.builder().build()) {
            try (NspSoapClient.NspSoapResponse response = client.request(service, "urn:accesshandler-launcher#Hello")
                    .as(EmployeeIdentities.lægeCharlesBabbage()).execute(BODY)) {
                print("DGWS", response);
            }
            try (NspSoapClient.NspSoapResponse response = client.request(service, "urn:accesshandler-launcher#Hello")
                    .as(CitizenIdentities.charlesBabbage(LauncherKey.AUDIENCE)).execute(BODY)) {
                print("OIO-IDWS", response);
            }
            print("MTOM DGWS", sendMtom(service, client.request(service, "urn:accesshandler-launcher#Hello").as(EmployeeIdentities.lægeCharlesBabbage())));
            print("MTOM OIO-IDWS", sendMtom(service, client.request(service, "urn:accesshandler-launcher#Hello").as(CitizenIdentities.charlesBabbage(LauncherKey.AUDIENCE))));
        }
    }

    /**
     * The request as MTOM: it is built (and, for OIO-IDWS, signed) with the value's Base64 text in
     * the body, as the access handler sees it once it has put the XOP part back; then the text
     * gives way to the xop:Include of the part that carries the value.
     */
    static HttpResponse<String> sendMtom(URI service, NspSoapClient.NspSoapRequest request) throws Exception {
        String base64 = Base64.getEncoder().encodeToString(VALUE.getBytes(StandardCharsets.UTF_8));
        String envelope = request.build("<Hello xmlns=\"urn:accesshandler-launcher\"><value>" + base64 + "</value></Hello>")
                .replace("<value>" + base64 + "</value>", CallerServlet.XOP_VALUE);
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(service)
                .header("Content-Type", CallerServlet.MTOM)
                .header("SOAPAction", "\"urn:accesshandler-launcher#Hello\"")
                .POST(HttpRequest.BodyPublishers.ofString(CallerServlet.mtom(envelope, VALUE), StandardCharsets.UTF_8))
                .build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static void print(String protocol, NspSoapClient.NspSoapResponse response) throws Exception {
        System.out.println(protocol + " response (HTTP " + response.getStatus() + (response.isFault() ? ", SOAP fault" : "") + "):");
        System.out.println(new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println();
    }

    private static void print(String protocol, HttpResponse<String> response) {
        System.out.println(protocol + " response (HTTP " + response.statusCode() + ", " + response.headers().firstValue("Content-Type").orElse("") + "):");
        System.out.println(response.body());
        System.out.println();
    }
}
