/*
 * Holds a SOAP envelope template and a static entry point that reads the current SAML user
 * assertion from UserAssertionHolder and passes it to the ID card service.
 */
package dk.lansabex.nsp.maternity.data.cxf;

import dk.itst.oiosaml.sp.UserAssertion;
import dk.itst.oiosaml.sp.UserAssertionHolder;
import dk.lansabex.nsp.maternity.data.idcard.IdCardService;

import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

public class HttpHelper {

    private static final String SOAP_GET = "http://jalrovel.dk/maternityfolder/2020/11#GetMaternityFolder";
    private static final Logger LOGGER = Logger.getLogger(HttpHelper.class);

    /**
     * SOAP 1.1 envelope whose header carries a FHIR identifier and whose body is one empty Get
     * element.
     */
    private static final String get_xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tra=\"http://www.w3.org/2011/03/ws-tra\" xmlns:fhir=\"http://hl7.org/fhir\">\n" +
            "  <soapenv:Header>\n" +
            "     <fhir:identifier>\n" +
            "        <fhir:value value=\"0101010000\"></fhir:value>\n" +
            "     </fhir:identifier>\n" +
            "  </soapenv:Header>\n" +
            "  <soapenv:Body>\n" +
            "    <tra:Get/>\n" +
            "  </soapenv:Body>\n" +
            "</soapenv:Envelope>";

    /**
     * Returns nothing, so the ID card built from the assertion is dropped.
     */
    public static void call() {
        // Builds a client and closes it in the same step; closeQuietly swallows any IOException
        // from closing.
        HttpClientUtils.closeQuietly(HttpClientBuilder.create().build());
        // No null check is made here before the assertion is handed on.
        final UserAssertion userAssertion = UserAssertionHolder.get();
        IdCardService.getIdCardFromAssertion(userAssertion);
    }
}
