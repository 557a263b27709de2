/*
 * Stand-in for the test library's NspSoapClient: builds SOAP requests as a test identity (DGWS for
 * employees and organisations, OIO-IDWS for citizens) and sends them over HTTP (POST, text/xml,
 * SOAPAction), keeping the response.
 */
package dk.nsp.test.idp;

import dk.nsp.test.idp.flow.CitizenIdentityFlow;
import dk.nsp.test.idp.flow.EmployeeIdentityFlow;
import dk.nsp.test.idp.flow.IdentityFlow;
import dk.nsp.test.idp.flow.OrganizationIdentityFlow;
import dk.nsp.test.idp.model.CitizenIdentity;
import dk.nsp.test.idp.model.EmployeeIdentity;
import dk.nsp.test.idp.model.OrganizationIdentity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a SOAP request as the identity most recently given to as, whose flow writes the envelope,
 * and posts it over HTTP/1.1 with a 30-second connect and request timeout. The whole response body
 * is kept in memory. isFault looks for a Fault element in the SOAP Body, and when the body is not
 * XML it counts any status of 400 or more as a fault. The builder takes no settings, and close
 * does nothing on either the client or the response.
 */
public class NspSoapClient implements AutoCloseable {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(TIMEOUT).build();

    private NspSoapClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public NspSoapRequest request(URI endpoint, String soapAction) {
        return new NspSoapRequest(endpoint, soapAction);
    }

    @Override
    public void close() {
    }

    public static class Builder {

        public NspSoapClient build() {
            return new NspSoapClient();
        }
    }

    public class NspSoapRequest {

        private final URI endpoint;
        private final String soapAction;
        private IdentityFlow flow;

        private NspSoapRequest(URI endpoint, String soapAction) {
            this.endpoint = endpoint;
            this.soapAction = soapAction;
        }

        public NspSoapRequest as(EmployeeIdentity employee) {
            flow = new EmployeeIdentityFlow(employee);
            return this;
        }

        public NspSoapRequest as(CitizenIdentity citizen) {
            flow = new CitizenIdentityFlow(citizen);
            return this;
        }

        public NspSoapRequest as(OrganizationIdentity organization) {
            flow = new OrganizationIdentityFlow(organization);
            return this;
        }

        /** The request as XML text; body and headers are XML elements given as text. */
        public String build(String body, String... headers) {
            if (flow == null) {
                throw new IllegalStateException("No identity to send the request as");
            }
            return flow.build(soapAction, body, headers);
        }

        public NspSoapResponse execute(String body, String... headers) throws IOException, InterruptedException {
            HttpRequest request = HttpRequest.newBuilder(endpoint)
                    .timeout(TIMEOUT)
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "\"" + soapAction + "\"")
                    .POST(HttpRequest.BodyPublishers.ofString(build(body, headers), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            return new NspSoapResponse(response.statusCode(), response.body());
        }
    }

    public static class NspSoapResponse implements AutoCloseable {

        private final int status;
        private final byte[] body;

        NspSoapResponse(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public InputStream getResponse() {
            return new ByteArrayInputStream(body);
        }

        /** A SOAP envelope whose body is a Fault; a response that is no XML is a fault when its status is an error. */
        public boolean isFault() {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element envelope = factory.newDocumentBuilder().parse(getResponse()).getDocumentElement();
                for (Node part = envelope.getFirstChild(); part != null; part = part.getNextSibling()) {
                    if ("Body".equals(part.getLocalName())) {
                        for (Node content = part.getFirstChild(); content != null; content = content.getNextSibling()) {
                            if ("Fault".equals(content.getLocalName())) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                return status >= 400;
            }
        }

        @Override
        public void close() {
        }
    }
}
