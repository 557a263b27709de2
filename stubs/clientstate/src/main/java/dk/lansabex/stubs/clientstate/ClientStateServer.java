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

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import dk.lansabex.stubs.soap.SoapStandIn;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;


import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientStateServer extends SoapStandIn<ClientStateServer> implements ClientStatePortType {

    private final Map<Long, ObjectNode> configurations = new LinkedHashMap<>();
    private final ThreadLocal<String> caller = new ThreadLocal<>();
    private long lastId;

    public ClientStateServer() {
        super(ObjectFactory.class);
    }

    @Override
    public ClientStateServer register(HttpServer httpServer, String path) {
        httpServer.createContext(path, exchange -> serve(exchange, caller, ClientStateServer::nameId, this::dispatch));
        return this;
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

    /** The citizen the identity token in the SOAP header names. */
    private static String nameId(Document request) {
        Element header = first(request.getDocumentElement(), SOAP, "Header");
        Element nameId = first(header, SAML, "NameID");
        if (nameId == null || nameId.getTextContent().isBlank()) {
            throw new SecurityException("The request carries no identity token");
        }
        return nameId.getTextContent().trim();
    }
}
