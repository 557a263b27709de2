/*
 * Copies configured attributes from a REST request into the access log entry. handleRequest first
 * decodes each Bearer JWT in the Authorization headers and stores header and claim fields that
 * have a JsonWebTokenConfiguration mapping. Then, if the body is non-empty, it streams the body as
 * JSON and records values whose JsonContext path has a JsonAttributeConfiguration mapping. The
 * static isRestRequestContent is the body probe used by NspContentTypeDetector. The log entry is
 * read in the constructor, so it must be attached before this handler is created.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.config.JsonAttributeConfiguration;
import dk.lansabex.nsp.accesshandler.config.JsonWebTokenConfiguration;
import dk.lansabex.nsp.accesshandler.config.Mapping;
import dk.lansabex.nsp.accesshandler.json.JsonContext;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

import io.undertow.server.HttpServerExchange;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class NspRestRequestContentHandler {

    private static final Logger LOG = Logger.getLogger(NspRestRequestContentHandler.class.getName());
    /**
     * Both configurations are built once when the class loads and are shared by all requests.
     */
    private static final JsonAttributeConfiguration JSON_ATTRIBUTES_CONFIG = new JsonAttributeConfiguration();
    private static final JsonWebTokenConfiguration JSON_WEB_TOKEN_CONFIG = new JsonWebTokenConfiguration();

    private final HttpServerExchange exchange;
    private final NspAccessLogEntry logEntry;

    public NspRestRequestContentHandler(HttpServerExchange exchange) {
        this.exchange = exchange;
        this.logEntry = exchange.getAttachment(HttpServerExchangeAttachments.LOG_ENTRY);
    }

    /**
     * Token handling runs before the body is opened. A Bearer value with three parts but invalid
     * base64 or non-object JSON throws out of this method from the decoder or reader.
     */
    public void handleRequest(final NspServletRequest nspServletRequest) throws IOException {
        // Find Http Authorization Header for Bearer Token
        Optional.ofNullable(exchange.getRequestHeaders().get(NspContentTypeDetector.AUTHORIZATION))
                .map(Collection::stream).orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .map(String::trim)
                .forEach(this::handleJsonWebToken);

        // Check if request has any content
        try (InputStream requestContent = nspServletRequest.getNspServletInputStream().makeInputStream()) {
            // Reading one byte only tests for emptiness. handleJsonContent opens its own stream,
            // so this byte is not lost to parsing.
            if (requestContent.read() != -1) {
                // Search for JSON Attributes if there is any content other than the Bearer Token (if any).
                handleJsonContent(nspServletRequest);
            }
        }
    }


    /**
     * Returns true as soon as a key name or the end of an object or array is seen, without reading
     * further. So the incomplete text {"a" already counts as JSON, and [] returns true at
     * END_ARRAY. A bare scalar such as 42 yields no such event and returns false, as do parse
     * errors.
     */
    public static boolean isRestRequestContent(InputStream inputStream) {
        try {
            JsonParser parser = Json.createParser(inputStream);
            while (parser.hasNext()) {
                JsonParser.Event event = parser.next();
                if (event == JsonParser.Event.END_OBJECT
                        || event == JsonParser.Event.END_ARRAY
                        || event == JsonParser.Event.KEY_NAME) {
                    return true;
                }
            }
        } catch (NoSuchElementException | JsonException e) {
            LOG.log(Level.FINEST, "Request content is not JSON", e);
            return false;
        }
        return false;
    }

    private void handleJsonContent(final NspServletRequest nspServletRequest) throws IOException {
        try (JsonParser parser = Json.createParser(new InputStreamReader(nspServletRequest.getNspServletInputStream().makeInputStream(), StandardCharsets.UTF_8))) {
            JsonContext context = new JsonContext();
            while (parser.hasNext()) {
                JsonParser.Event event = parser.next();
                switch (event) {
                    case START_OBJECT:
                        context.pushObject();
                        break;
                    case START_ARRAY:
                        context.pushArray();
                        break;
                    case KEY_NAME:
                        // A key stays on the stack after its value, so containers nested under it
                        // become part of their path. It is popped only when the next key in the
                        // same object arrives.
                        if (context.current().getType().equals(JsonContext.Type.KEY)) {
                            context.pop();
                        }
                        context.pushKey(parser.getString());
                        break;
                    case VALUE_STRING:
                        handleJsonAttributeValue(context, parser.getString());
                        break;
                    case VALUE_NULL:
                        // A JSON null is passed on as a Java null value.
                        handleJsonAttributeValue(context, null);
                        break;
                    case VALUE_NUMBER:
                        // getLong truncates fractions, so 1.5 is recorded as "1".
                        handleJsonAttributeValue(context, String.valueOf(parser.getLong()));
                        break;
                    case VALUE_TRUE:
                        handleJsonAttributeValue(context, "true");
                        break;
                    case VALUE_FALSE:
                        handleJsonAttributeValue(context, "false");
                        break;
                    case END_OBJECT:
                        // Pops any key left above the object, then the object itself. For
                        // {"a":{"b":1}}, closing the inner object pops key "b" and the inner
                        // object, leaving key "a" for the outer close to pop.
                        while (!context.current().getType().equals(JsonContext.Type.OBJECT)) {
                            context.pop();
                        }
                        context.pop(); // pop the object itself
                        break;
                    case END_ARRAY:
                        // Same unwinding as for objects: a key inside an array element object has
                        // already been popped with that object, so normally only the array
                        // remains.
                        while (!context.current().getType().equals(JsonContext.Type.ARRAY)) {
                            context.pop();
                        }
                        context.pop(); // pop the array itself
                        break;
                }
            }
        }
    }

    /**
     * Only exact path matches are recorded; values whose path has no mapping are dropped.
     */
    private void handleJsonAttributeValue(JsonContext context, String value) {
        String path = context.path();
        if (JSON_ATTRIBUTES_CONFIG.getMappings().containsKey(path)) {
            Mapping mapping = JSON_ATTRIBUTES_CONFIG.getMappings().get(path);
            logEntry.addJsonAttribute(mapping.getMappedTo(), value);
        }
    }

    /**
     * Non-Bearer values and tokens without exactly three parts are ignored, and the signature is
     * never decoded. Header fields and claims are looked up in the same mapping table and written
     * into the same attribute collection, headers first.
     */
    private void handleJsonWebToken(String authorizationHeader) {
        if (authorizationHeader.startsWith(NspContentTypeDetector.BEARER_TOKEN_PREFIX)) {
            String encodedJwt = authorizationHeader.substring(NspContentTypeDetector.BEARER_TOKEN_PREFIX.length());
            String[] encodedJwtParts = encodedJwt.trim().split("\\.");
            if (encodedJwtParts.length == 3) {
                JsonReader jwtHeadersReader = Json.createReader(new ByteArrayInputStream(NspContentTypeDetector.BASE64_URL_DECODER.decode(encodedJwtParts[0])));
                JsonReader jwtClaimsReader = Json.createReader(new ByteArrayInputStream(NspContentTypeDetector.BASE64_URL_DECODER.decode(encodedJwtParts[1])));

                JsonObject jwtHeaders = jwtHeadersReader.readObject();
                JsonObject jwtClaims = jwtClaimsReader.readObject();

                for (Map.Entry<String, JsonValue> entry : jwtHeaders.entrySet()) {
                    Mapping mapping = JSON_WEB_TOKEN_CONFIG.getMappings().get(entry.getKey());
                    if (mapping != null) {
                        logEntry.getJSONWebTokenAttributes().put(mapping.getMappedTo(), format(entry.getValue()));
                    }
                }
                for (Map.Entry<String, JsonValue> entry : jwtClaims.entrySet()) {
                    Mapping mapping = JSON_WEB_TOKEN_CONFIG.getMappings().get(entry.getKey());
                    if (mapping != null) {
                        logEntry.getJSONWebTokenAttributes().put(mapping.getMappedTo(), format(entry.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Strings are unwrapped to their raw text. Numbers, booleans, null, objects and arrays use
     * toString, so an array claim is stored as its JSON text, quotes included.
     */
    private String format(JsonValue value) {
        switch (value.getValueType()) {
            case STRING: {
                return ((JsonString) value).getString();
            }
            default: {
                return value.toString();
            }
        }
    }

}
