/*
 * Stand-in for the client-state SOAP service (port type ClientStatePortType of
 * http://jalrovel.dk/clientstate/2020/12/), served over plain HTTP at a path of the caller's
 * choice, on a server of its own or on one shared with other SOAP stand-ins.
 *
 * It keeps each citizen's configurations in memory as JSON objects: id, version, created, topic,
 * personIdentifier, clientReferenceId and data (the caller's own JSON text). The citizen is the
 * one the request's OIO-IDWS identity token names (its saml:NameID in the SOAP header); the token's
 * signature is not checked. A request without a token, an operation on another citizen's or an
 * unknown id, and unreadable data get a SOAP fault (HTTP 500).
 *
 * postConfiguration stores the configuration it is sent for the caller (a new id, version 1,
 * created now); putConfiguration replaces the caller's configuration of that id (id, person and
 * created stay, the version counts up); getConfiguration answers one by id. The two list
 * operations answer a JSON array of the caller's configurations of the topic (of every topic when
 * the request names none) and, for the second, of the client reference.
 */
package dk.lansabex.stubs.clientstate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.jalrovel.clientstate._2020._12.ClientStateListResponse;
import dk.jalrovel.clientstate._2020._12.ClientStatePortType;
import dk.jalrovel.clientstate._2020._12.ClientStateResponse;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonAndTopic;
import dk.jalrovel.clientstate._2020._12.GetAllConfigurationsByPersonTopicAndClient;
import dk.jalrovel.clientstate._2020._12.GetConfiguration;
import dk.jalrovel.clientstate._2020._12.ObjectFactory;
import dk.jalrovel.clientstate._2020._12.PostConfiguration;
import dk.jalrovel.clientstate._2020._12.PutConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientStateServer implements ClientStatePortType {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<Long, ObjectNode> configurations = new LinkedHashMap<>();
    private final ThreadLocal<String> caller = new ThreadLocal<>();
    private final JAXBContext jaxb;
    private long lastId;
    private HttpServer server;

    public ClientStateServer() {
        try {
            jaxb = JAXBContext.newInstance(ObjectFactory.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves at http://localhost:port/path on a server of its own (port 0 picks a free one). */
    public ClientStateServer start(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        register(server, path);
        server.start();
        return this;
    }

    /** Serves at the path of a server that others share. */
    public ClientStateServer register(HttpServer httpServer, String path) {
        httpServer.createContext(path, this::handle);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized ClientStateResponse getConfiguration202012(GetConfiguration request) {
        return response(own(request.getId()));
    }

    @Override
    public synchronized ClientStateResponse postConfiguration202012(PostConfiguration request) {
        ObjectNode configuration = read(request.getData());
        configuration.put("id", ++lastId)
                .put("version", 1)
                .put("created", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                .put("personIdentifier", caller());
        configurations.put(lastId, configuration);
        return response(configuration);
    }

    @Override
    public synchronized ClientStateResponse putConfiguration202012(PutConfiguration request) {
        ObjectNode stored = own(request.getId());
        ObjectNode configuration = read(request.getData());
        configuration.put("id", request.getId())
                .put("version", stored.path("version").asInt() + 1)
                .put("created", stored.path("created").asText())
                .put("personIdentifier", caller());
        configurations.put(request.getId(), configuration);
        return response(configuration);
    }

    @Override
    public synchronized ClientStateListResponse getAllConfigurationsByPersonAndTopic202012(GetAllConfigurationsByPersonAndTopic request) {
        return list(request.getTopic(), null);
    }

    @Override
    public synchronized ClientStateListResponse getAllConfigurationsByPersonTopicAndClient202012(GetAllConfigurationsByPersonTopicAndClient request) {
        return list(request.getTopic(), request.getClientIdentifier());
    }

    private ClientStateListResponse list(String topic, String clientReference) {
        ArrayNode list = MAPPER.createArrayNode();
        configurations.values().stream()
                .filter(c -> caller().equals(c.path("personIdentifier").asText()))
                .filter(c -> topic == null || topic.equals(c.path("topic").asText()))
                .filter(c -> clientReference == null || clientReference.equals(c.path("clientReferenceId").asText()))
                .forEach(list::add);
        ClientStateListResponse response = new ClientStateListResponse();
        response.setData(list.toString());
        return response;
    }

    private ObjectNode own(long id) {
        ObjectNode configuration = configurations.get(id);
        if (configuration == null || !caller().equals(configuration.path("personIdentifier").asText())) {
            throw new IllegalArgumentException("No configuration " + id);
        }
        return configuration;
    }

    private String caller() {
        return Objects.requireNonNull(caller.get());
    }

    private static ObjectNode read(String data) {
        try {
            JsonNode node = MAPPER.readTree(data == null ? "" : data);
            if (!(node instanceof ObjectNode)) {
                throw new IllegalArgumentException("The data is not a JSON object");
            }
            return (ObjectNode) node;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The data is not JSON");
        }
    }

    private static ClientStateResponse response(ObjectNode configuration) {
        ClientStateResponse response = new ClientStateResponse();
        response.setData(configuration.toString());
        return response;
    }

    private Object dispatch(Object request) {
        if (request instanceof PostConfiguration) {
            return postConfiguration202012((PostConfiguration) request);
        } else if (request instanceof PutConfiguration) {
            return putConfiguration202012((PutConfiguration) request);
        } else if (request instanceof GetConfiguration) {
            return getConfiguration202012((GetConfiguration) request);
        } else if (request instanceof GetAllConfigurationsByPersonAndTopic) {
            return getAllConfigurationsByPersonAndTopic202012((GetAllConfigurationsByPersonAndTopic) request);
        } else if (request instanceof GetAllConfigurationsByPersonTopicAndClient) {
            return getAllConfigurationsByPersonTopicAndClient202012((GetAllConfigurationsByPersonTopicAndClient) request);
        }
        throw new IllegalArgumentException("Unknown operation " + request.getClass().getSimpleName());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Document answer;
        try {
            answer = envelope();
            Element body = (Element) answer.getDocumentElement().getFirstChild();
            try {
                Document request = parse(exchange);
                caller.set(nameId(request));
                jaxb.createMarshaller().marshal(dispatch(jaxb.createUnmarshaller().unmarshal(operation(request))), body);
            } catch (RuntimeException | JAXBException e) {
                status = 500;
                answer = envelope();
                Element fault = add(answer.getDocumentElement().getFirstChild(), SOAP, "soap:Fault", null);
                add(fault, null, "faultcode", "soap:Server");
                add(fault, null, "faultstring", String.valueOf(e.getMessage()));
            } finally {
                caller.remove();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(bytes));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** The citizen the identity token in the SOAP header names. */
    private static String nameId(Document request) {
        Element header = first(request.getDocumentElement(), SOAP, "Header");
        Element nameId = first(header, SAML, "NameID");
        if (nameId == null || nameId.getTextContent().isBlank()) {
            throw new SecurityException("The request carries no identity token");
        }
        return nameId.getTextContent().trim();
    }

    private static Element operation(Document request) {
        Element body = first(request.getDocumentElement(), SOAP, "Body");
        for (Node child = body == null ? null : body.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("The request has no operation");
    }

    private static Document parse(HttpExchange exchange) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            throw new IllegalArgumentException("The request is not XML");
        }
    }

    private static Document envelope() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        add(document.appendChild(document.createElementNS(SOAP, "soap:Envelope")), SOAP, "soap:Body", null);
        return document;
    }

    private static Element first(Element parent, String namespace, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static Element add(Node parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }
}
