/*
 * Sends a DGWS and an OIO-IDWS request to the launcher's protected service and prints the
 * responses: the DGWS request as the test employee Charles Babbage (a signed user ID card), the
 * OIO-IDWS request as the test citizen Charles Babbage (a signed identity token, the request signed
 * with its holder-of-key). Both come from the test identity provider stand-in (stubs/nsp-test),
 * whose certificate authority the launcher trusts; run it in the launcher's folder, as
 * exec:exec@client does, so that both use the same one.
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.nsp.test.idp.CitizenIdentities;
import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;

import java.net.URI;
import java.nio.charset.StandardCharsets;

public class SoapClient {

    private static final String BODY = "<Hello xmlns=\"urn:accesshandler-launcher\"/>";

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
        }
    }

    private static void print(String protocol, NspSoapClient.NspSoapResponse response) throws Exception {
        System.out.println(protocol + " response (HTTP " + response.getStatus() + (response.isFault() ? ", SOAP fault" : "") + "):");
        System.out.println(new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println();
    }
}
