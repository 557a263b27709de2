/*
 * Stand-in for the SOR lookup service (SORES) that the facade's SoresService calls: one URL taking
 * JSON POSTs whose "op" names the lookup. It answers from a SOR data file, a JSON list of entities
 * (sorId, name, institutionOwnerSorId, cvr, providerIds):
 *   GetSorEntity {sorIds}              -> {"<sorId>": entity, ...}; an unknown id maps to {}
 *   GetSorEntityByProvider {providerIds} -> {"<providerId>": [entities with that provider id], ...}
 *   EntityNameLookup {matchEntityName, cvr}
 *                                      -> {"<matchEntityName>": [entities whose name contains it,
 *                                          of that CVR when one is given], "AdditionalRecordsExist": bool}
 * The data file is the classpath resource sor-entities.json unless another file is named.
 */
package dk.lansabex.stubs.sores;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class SoresServer {

    /** Most entities one name lookup returns; beyond that AdditionalRecordsExist is true. */
    public static final int MAX_LOOKUP_RESULTS = 25;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<Map<String, Object>> entities;
    private HttpServer server;

    public SoresServer(List<Map<String, Object>> entities) {
        this.entities = entities;
    }

    /** Reads the data file: a file path, or null for the classpath resource sor-entities.json. */
    public static SoresServer fromDataFile(Path file) throws IOException {
        try (InputStream in = file != null ? Files.newInputStream(file) : SoresServer.class.getResourceAsStream("/sor-entities.json")) {
            return new SoresServer(MAPPER.readValue(in, new TypeReference<List<Map<String, Object>>>() { }));
        }
    }

    /** Serves at http://localhost:port/path (port 0 picks a free one). */
    public SoresServer start(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, MAPPER.createObjectNode().put("error", "POST only"));
                return;
            }
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            String op = request.path("op").asText();
            switch (op) {
                case "GetSorEntity":
                    send(exchange, 200, getSorEntity(request));
                    break;
                case "GetSorEntityByProvider":
                    send(exchange, 200, getSorEntityByProvider(request));
                    break;
                case "EntityNameLookup":
                    send(exchange, 200, entityNameLookup(request));
                    break;
                default:
                    send(exchange, 400, MAPPER.createObjectNode().put("error", "Unknown op '" + op + "'"));
            }
        } finally {
            exchange.close();
        }
    }

    ObjectNode getSorEntity(JsonNode request) {
        ObjectNode response = MAPPER.createObjectNode();
        for (JsonNode id : request.path("sorIds")) {
            response.set(id.asText(), entities.stream()
                    .filter(e -> id.asText().equals(String.valueOf(e.get("sorId"))))
                    .findFirst()
                    .map(e -> (JsonNode) MAPPER.valueToTree(e))
                    .orElse(MAPPER.createObjectNode()));
        }
        return response;
    }

    ObjectNode getSorEntityByProvider(JsonNode request) {
        ObjectNode response = MAPPER.createObjectNode();
        for (JsonNode id : request.path("providerIds")) {
            ArrayNode matches = response.putArray(id.asText());
            entities.stream()
                    .filter(e -> e.get("providerIds") instanceof List && ((List<?>) e.get("providerIds")).contains(id.asText()))
                    .forEach(e -> matches.add(MAPPER.<JsonNode>valueToTree(e)));
        }
        return response;
    }

    ObjectNode entityNameLookup(JsonNode request) {
        String match = request.path("matchEntityName").asText("");
        String cvr = request.path("cvr").isTextual() ? request.path("cvr").asText() : null;
        List<Map<String, Object>> found = entities.stream()
                .filter(e -> String.valueOf(e.get("name")).toLowerCase(Locale.ROOT).contains(match.toLowerCase(Locale.ROOT)))
                .filter(e -> cvr == null || cvr.equals(String.valueOf(e.get("cvr"))))
                .collect(Collectors.toList());
        ObjectNode response = MAPPER.createObjectNode();
        ArrayNode list = response.putArray(match);
        found.stream().limit(MAX_LOOKUP_RESULTS).forEach(e -> list.add(MAPPER.<JsonNode>valueToTree(e)));
        response.put("AdditionalRecordsExist", found.size() > MAX_LOOKUP_RESULTS);
        return response;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
