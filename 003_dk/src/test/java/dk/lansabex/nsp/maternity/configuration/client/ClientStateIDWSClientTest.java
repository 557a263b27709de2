package dk.lansabex.nsp.maternity.configuration.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.configuration.spring.ClientStateIntegrationConfiguration;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.stubs.sts.StsServer;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonAndTopic;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.PostConfiguration;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The client-state client of a context importing ClientStateIntegrationConfiguration, against a
 * minimal client-state fake that keeps configurations per person (the subject of the identity
 * token in the IDWS header) and records which port operation each call reached.
 */
class ClientStateIDWSClientTest {

    static final String CS = "http://jalrovel.dk/clientstate/2020/12/";
    static final ObjectMapper JSON = new ObjectMapper();
    static int port;
    static int stsPort;

    @Configuration
    @Import(ClientStateIntegrationConfiguration.class)
    static class AppFacade {
        @Bean
        AppConfiguration appConfiguration() {
            return new AppConfiguration() {
                @Override
                public String getClientStateServiceUrl() {
                    return "http://localhost:" + port + "/clientstate";
                }

                @Override
                public String getSOSISTSUrl() {
                    return "http://localhost:" + stsPort + "/sts";
                }
            };
        }
    }

    private final List<String> operations = new ArrayList<>();
    private final Map<Long, ObjectNode> stored = new LinkedHashMap<>();

    /** Answers one operation; the person is the identity token's subject. */
    private String answer(Document request) throws Exception {
        String person = request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent();
        Element body = (Element) request.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element operation = (Element) body.getElementsByTagNameNS(CS, "*").item(0);
        operations.add(operation.getLocalName());
        String topic = child(operation, "topic");
        if ("fail".equals(topic)) {
            return "<s:Fault><faultcode>s:Server</faultcode><faultstring>client state is down</faultstring></s:Fault>";
        }
        switch (operation.getLocalName()) {
            case "postConfiguration": {
                ObjectNode configuration = (ObjectNode) JSON.readTree(child(operation, "data"));
                configuration.put("id", stored.size() + 1L).put("personIdentifier", person);
                stored.put(configuration.get("id").asLong(), configuration);
                return "<cs:clientStateResponse xmlns:cs='" + CS + "'><cs:data>" + configuration + "</cs:data></cs:clientStateResponse>";
            }
            case "putConfiguration": {
                ObjectNode configuration = (ObjectNode) JSON.readTree(child(operation, "data"));
                stored.put(Long.parseLong(child(operation, "id")), configuration);
                return "<cs:clientStateResponse xmlns:cs='" + CS + "'><cs:data>" + configuration + "</cs:data></cs:clientStateResponse>";
            }
            default: {
                String client = child(operation, "clientIdentifier");
                ArrayNode list = JSON.createArrayNode();
                stored.values().stream()
                        .filter(c -> person.equals(c.path("personIdentifier").asText()))
                        .filter(c -> topic == null || topic.equals(c.path("topic").asText()))
                        .filter(c -> client == null || client.equals(c.path("clientReferenceId").asText()))
                        .forEach(list::add);
                return "<cs:clientStateListResponse xmlns:cs='" + CS + "'><cs:data>" + list + "</cs:data></cs:clientStateListResponse>";
            }
        }
    }

    @Test
    void eachCallReachesItsPortOperationOnBehalfOfTheCitizen() throws Exception {
        HttpServer clientState = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        clientState.createContext("/clientstate", exchange -> {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                String answer = answer(factory.newDocumentBuilder().parse(exchange.getRequestBody()));
                byte[] body = ("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>" + answer + "</s:Body></s:Envelope>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(answer.contains("Fault") ? 500 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        clientState.start();
        StsServer sts = new StsServer().start(0, "/sts");
        port = clientState.getAddress().getPort();
        stsPort = sts.getPort();
        RequestContext requestContext = new RequestContext();
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString("Authorization")).thenReturn("Bearer " + JWT.create().withSubject("0707071234").sign(Algorithm.HMAC256("app-secret")));
        requestContext.filter(request);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppFacade.class)) {
            ClientStateIDWSClient client = context.getBean(ClientStateIDWSClient.class);

            PostConfiguration post = new PostConfiguration();
            post.setData("{\"topic\":\"episode-1\",\"clientReferenceId\":\"GM_APP_STATE_TOPIC_DATE_OF_BIRTH\",\"data\":\"{}\"}");
            JsonNode created = JSON.readTree(client.postConfiguration(post).getData());
            PutConfiguration put = new PutConfiguration();
            put.setId(created.get("id").asLong());
            put.setData(((ObjectNode) created).put("data", "{\"dateOfBirth\":\"2021-05-01\"}").toString());
            client.putConfiguration(put);
            GetAllConfigurationsByPersonTopicAndClient byClient = new GetAllConfigurationsByPersonTopicAndClient();
            byClient.setTopic("episode-1");
            byClient.setClientIdentifier("GM_APP_STATE_TOPIC_DATE_OF_BIRTH");
            assertEquals("{\"dateOfBirth\":\"2021-05-01\"}", JSON.readTree(client.getByTopicPersonTopicAndClientReference(byClient).getData()).get(0).get("data").asText());
            client.deleteAllConfigurations();
            GetAllConfigurationsByPersonAndTopic byTopic = new GetAllConfigurationsByPersonAndTopic();
            byTopic.setTopic("episode-1");
            assertEquals("null", JSON.readTree(client.GetAllConfigurationsByPersonAndTopic(byTopic).getData()).get(0).get("data").asText());

            assertEquals(List.of("postConfiguration", "putConfiguration", "getAllConfigurationsByPersonTopicAndClient",
                    "getAllConfigurationsByPersonAndTopic", "putConfiguration", "getAllConfigurationsByPersonAndTopic"), operations);

            byTopic.setTopic("fail");
            ProblemDetailsException failed = assertThrows(ProblemDetailsException.class, () -> client.GetAllConfigurationsByPersonAndTopic(byTopic));
            assertEquals(500, failed.getDetails().getStatus());
        } finally {
            requestContext.filter(null, null);
            clientState.stop(0);
            sts.stop();
        }
    }

    private static String child(Element parent, String localName) {
        return parent.getElementsByTagNameNS(CS, localName).getLength() == 0 ? null
                : parent.getElementsByTagNameNS(CS, localName).item(0).getTextContent();
    }
}
