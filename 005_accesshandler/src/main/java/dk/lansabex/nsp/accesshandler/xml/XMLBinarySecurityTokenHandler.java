/*
 * Collects the text of a WS-Security BinarySecurityToken found at
 * Envelope/Body/RequestSecurityToken/ActAs in either SOAP envelope namespace, then treats it as a
 * dot-separated JSON Web Token and copies selected header and claim values into the log entry's
 * JSON Web Token attributes. Each `visit` call receives one stream event together with the current
 * element path. A start event on a matching path opens a text buffer. Text events append to it.
 * The next end event decodes and maps the buffered text and then closes the buffer. The buffer is
 * per-instance state, so each instance should see events from a single document in order.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.config.JsonWebTokenConfiguration;
import dk.lansabex.nsp.accesshandler.config.Mapping;

import io.undertow.server.HttpServerExchange;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XMLBinarySecurityTokenHandler extends NspAccessLogContributorHandler {

  private static final Logger LOG = Logger.getLogger(XMLBinarySecurityTokenHandler.class.getName());
  /**
   * One shared mapping table, created once per class, decides which header and claim names are
   * copied and under which log attribute name.
   */
  private static final JsonWebTokenConfiguration CONFIG = new JsonWebTokenConfiguration();
  /**
   * Comparing only the innermost element against this name first avoids a full path comparison for
   * every other element.
   */
  private static final QName BINARY_SECURITY_TOKEN =
      new QName(
          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
          "BinarySecurityToken");
  /**
   * Full expected element paths, built in the static block, because the leaf name alone could
   * appear elsewhere in the message.
   */
  private static final XMLContext SOAP11_BINARY_SECURITY_TOKEN_CONTEXT;
  private static final XMLContext SOAP12_BINARY_SECURITY_TOKEN_CONTEXT;
  /**
   * Splits the token into three dot-separated parts; only the first two (header and claims) are
   * read, and the third is never checked.
   */
  private static final Pattern JSON_WEB_TOKEN_PATTERN = Pattern.compile("(.*)\\.(.*)\\.(.*)");

  /**
   * Non-null only while inside a matching token element; null means text events are ignored.
   */
  private StringBuilder base64EncodedSecurityTokenText;

  public XMLBinarySecurityTokenHandler(HttpServerExchange exchange) {
    super(exchange);
  }

  @Override
  public void visit(int eventType, XMLStreamReader reader, XMLContext context) {
    switch (eventType) {
      case XMLStreamConstants.START_ELEMENT:
        // The context already holds the element being opened, so its top is that element's name.
        if (context.current().equals(BINARY_SECURITY_TOKEN)) {
          if (context.equals(SOAP11_BINARY_SECURITY_TOKEN_CONTEXT)
              || context.equals(SOAP12_BINARY_SECURITY_TOKEN_CONTEXT)) {
            // A fresh buffer drops any text left over from an earlier, unclosed collection.
            base64EncodedSecurityTokenText = new StringBuilder();
          }
        }
        break;
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.CDATA:
      case XMLStreamConstants.ENTITY_REFERENCE:
      case XMLStreamConstants.SPACE:
        // A parser may split one text node into several events, so pieces are appended rather than
        // replaced.
        if (base64EncodedSecurityTokenText != null) {
          base64EncodedSecurityTokenText.append(reader.getText());
        }
        break;
      case XMLStreamConstants.END_ELEMENT:
        if (base64EncodedSecurityTokenText != null) {
          // An empty token is skipped, but the buffer is still reset below.
          if (base64EncodedSecurityTokenText.length() > 0) {
            final String jsonWebToken = base64EncodedSecurityTokenText.toString();
            try {
              final Matcher matcher = JSON_WEB_TOKEN_PATTERN.matcher(jsonWebToken);

              // Text with fewer than two dots does not match and is ignored without a warning.
              if (matcher.matches()) {
                final String base64EncodedJWTHeaders = matcher.group(1);
                final String base64EncodedJWTClaims = matcher.group(2);

                // Both parts go through the URL-safe Base64 decoder and are read as UTF-8 bytes.
                final String jwtHeadersText =
                    new String(Base64.getUrlDecoder().decode(base64EncodedJWTHeaders), "utf-8");
                final String jwtClaimsText =
                    new String(Base64.getUrlDecoder().decode(base64EncodedJWTClaims), "utf-8");

                final JsonReader jwtHeadersReader = Json.createReader(new StringReader(jwtHeadersText));
                final JsonReader jwtClaimsReader = Json.createReader(new StringReader(jwtClaimsText));

                // Each decoded part must be a JSON object at the top level, otherwise reading
                // throws and the catch below handles it.
                final JsonObject jwtHeaders = jwtHeadersReader.readObject();
                final JsonObject jwtClaims = jwtClaimsReader.readObject();

                // Only names present in the mapping are copied. Headers go first and claims
                // second, so a claim mapped to the same attribute name is put after the header
                // value.
                for (Map.Entry<String, JsonValue> entry : jwtHeaders.entrySet()) {
                  final Mapping mapping = (Mapping) CONFIG.getMappings().get(entry.getKey());

                  if (mapping != null) {
                    getLogEntry()
                        .getJSONWebTokenAttributes()
                        .put(mapping.getMappedTo(), format(entry.getValue()));
                  }
                }

                for (Map.Entry<String, JsonValue> entry : jwtClaims.entrySet()) {
                  final Mapping mapping = (Mapping) CONFIG.getMappings().get(entry.getKey());

                  if (mapping != null) {
                    getLogEntry()
                        .getJSONWebTokenAttributes()
                        .put(mapping.getMappedTo(), format(entry.getValue()));
                  }
                }
              }
            } catch (Exception e) {
              // Decoding and parsing failures are only logged. Attributes already put before the
              // failure stay in the log entry.
              LOG.log(Level.WARNING, "Could not read JSON Web Token", e);
            }
          }

          // Any end event closes collection, so later text outside the token is not appended.
          base64EncodedSecurityTokenText = null;
        }
        break;
    }
  }

  /**
   * Strings are returned without JSON quotes, while other values keep their JSON text. For
   * example, the number 3600 gives "3600", true gives "true" and an object gives its JSON form.
   */
  private String format(final JsonValue value) {
    switch (value.getValueType()) {
      case STRING:
        return ((JsonString) value).getString();
      default:
        return value.toString();
    }
  }

  static {
    // Both paths are built once at class load and differ only in the envelope namespace. Their
    // last element equals BINARY_SECURITY_TOKEN, which the leaf check in visit relies on.
    final XMLContext soap11BinarySecurityTokenPath = new XMLContext();
    soap11BinarySecurityTokenPath.push(
        new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope"));
    soap11BinarySecurityTokenPath.push(
        new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body"));
    soap11BinarySecurityTokenPath.push(
        new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityToken"));
    soap11BinarySecurityTokenPath.push(
        new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200802", "ActAs"));
    soap11BinarySecurityTokenPath.push(
        new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "BinarySecurityToken"));
    SOAP11_BINARY_SECURITY_TOKEN_CONTEXT = soap11BinarySecurityTokenPath;

    final XMLContext soap12BinarySecurityTokenPath = new XMLContext();
    soap12BinarySecurityTokenPath.push(
        new QName("http://www.w3.org/2003/05/soap-envelope", "Envelope"));
    soap12BinarySecurityTokenPath.push(new QName("http://www.w3.org/2003/05/soap-envelope", "Body"));
    soap12BinarySecurityTokenPath.push(
        new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200512", "RequestSecurityToken"));
    soap12BinarySecurityTokenPath.push(
        new QName("http://docs.oasis-open.org/ws-sx/ws-trust/200802", "ActAs"));
    soap12BinarySecurityTokenPath.push(
        new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "BinarySecurityToken"));
    SOAP12_BINARY_SECURITY_TOKEN_CONTEXT = soap12BinarySecurityTokenPath;
  }
}
