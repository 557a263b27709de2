/*
 * Classifies a request as XML (SOAP) or JSON (REST) by trying header signals first and reading the
 * body last; the first match wins, otherwise the result is UNKNOWN. The order is: Content-Type
 * headers, a multipart/related content type, a Bearer token in Authorization that looks like a
 * JWT, the body checked as SOAP, then the body checked as JSON. The public AUTHORIZATION,
 * BEARER_TOKEN_PREFIX and BASE64_URL_DECODER constants are reused by NspRestRequestContentHandler,
 * so both classes recognise tokens the same way.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.mtom.MultipartRelatedParser;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.io.InputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class NspContentTypeDetector {

    private static final Logger LOG = java.util.logging.Logger.getLogger(NspContentTypeDetector.class.getName());
    private static final HttpString CONTENT_TYPE = HttpString.tryFromString("Content-Type");
    public static final HttpString AUTHORIZATION = HttpString.tryFromString("Authorization");
    public static final String BEARER_TOKEN_PREFIX = "Bearer ";
    /**
     * The URL decoder accepts the '-' and '_' alphabet used in JWT segments, and does not require
     * '=' padding.
     */
    public static final Base64.Decoder BASE64_URL_DECODER = Base64.getUrlDecoder();

    private final HttpServerExchange exchange;

    public NspContentTypeDetector(HttpServerExchange exchange) {
        this.exchange = exchange;
    }

    public enum ContentType {

        UNKNOWN,
        XML,
        JSON;

    }

    public ContentType detectRequestContentType(NspServletRequest nspServletRequest) {
        // Inspect Http Content-Type Headers
        HeaderValues contentTypeHeaders = exchange.getRequestHeaders().get(CONTENT_TYPE);
        if (contentTypeHeaders != null) {
            // Every header value is mapped, and a result is accepted only if all values agree on
            // one known type. For example, "application/json" together with "text/json;
            // charset=utf-8" gives JSON, while "application/json" plus "text/xml" gives a set of
            // two and falls through.
            Set<ContentType> contentTypes = contentTypeHeaders.stream().filter(Objects::nonNull).map(NspContentTypeDetector::contentTypeFromHeader).collect(Collectors.toSet());
            if (contentTypes.size() == 1 && contentTypes.stream().noneMatch(ContentType.UNKNOWN::equals)) {
                return contentTypes.iterator().next();
            } else {
                LOG.log(Level.FINEST, "Http Content-Type header not known: " + String.join(" | ", contentTypeHeaders));
            }
        }

        // Checked only after the Content-Type step, because a multipart/related value maps to
        // UNKNOWN there.
        if (MultipartRelatedParser.getMultipartContentType(exchange.getRequestHeaders()).isPresent()) {
            // Presuming because the request is Multipart, it's SOAP.
            return ContentType.XML;
        }

        // Inspect Http Authorization Header for Bearer Token
        HeaderValues authorizationHeaders = exchange.getRequestHeaders().get(AUTHORIZATION);
        if (authorizationHeaders != null) {
             // One JWT-like value is enough. Trimming first keeps leading spaces from defeating
             // the "Bearer " prefix check.
             Optional<String> authorization = authorizationHeaders.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(NspContentTypeDetector::looksLikeJwt)
                    .findAny();
             if (authorization.isPresent()) {
                 return ContentType.JSON;
             }
        }

        // The two body checks sit in separate try blocks, so a failure in the SOAP check is logged
        // and the JSON check still runs. Each check opens its own stream from makeInputStream.
        try (InputStream requestContent = nspServletRequest.getNspServletInputStream().makeInputStream()) {
            if (NspSoapRequestContentHandler.isSoapRequestContent(requestContent)) {
                return ContentType.XML;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "An error occurred detecting the content type of the request. RequestID: + " + HttpServerExchangeAttachments.requestUUID(exchange), e);
        }


        try (InputStream requestContent = nspServletRequest.getNspServletInputStream().makeInputStream()) {
            if (NspRestRequestContentHandler.isRestRequestContent(requestContent)) {
                return ContentType.JSON;
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "An error occurred detecting the content type of the request. RequestID: + " + HttpServerExchangeAttachments.requestUUID(exchange), e);
        }

        LOG.log(Level.SEVERE, "Could not detect content type from Http Headers nor Http Body: " + exchange.getRequestURI());
        return ContentType.UNKNOWN;
    }

    /**
     * Requires the exact, case-sensitive "Bearer " prefix and exactly three dot-separated parts,
     * of which the first two must base64url-decode. The signature part and the decoded JSON are
     * never checked. String.split drops trailing empty strings, so "Bearer x.y." yields two parts
     * and returns false. An illegal character in a part throws IllegalArgumentException, which is
     * caught below.
     */
    protected static boolean looksLikeJwt(String authorizationHeader) {
        if (authorizationHeader.startsWith(BEARER_TOKEN_PREFIX)) {
            try {
                String encodedJwt = authorizationHeader.substring(BEARER_TOKEN_PREFIX.length());
                String[] encodedJwtParts = encodedJwt.trim().split("\\.");
                if (encodedJwtParts.length == 3) {
                    BASE64_URL_DECODER.decode(encodedJwtParts[0]);
                    BASE64_URL_DECODER.decode(encodedJwtParts[1]);
                    return true;
                }
            } catch (Exception e) {
                LOG.log(Level.FINEST, "Http Authorization header is not JWT", e);
                return false;
            }
        }
        LOG.log(Level.FINEST, "Http Authorization header is not JWT");
        return false;
    }

    /**
     * Parameters after ';' are dropped, and the match is exact and case-sensitive. So
     * "application/json; charset=UTF-8" gives JSON, but "Application/JSON" or
     * "application/vnd.api+json" gives UNKNOWN. Because the test is indexOf > 0, a value starting
     * with ';' is kept whole and ends up UNKNOWN.
     */
    protected static ContentType contentTypeFromHeader(String contentTypeHeader) {
        contentTypeHeader = contentTypeHeader.trim();
        if (contentTypeHeader.indexOf(';') > 0) {
            contentTypeHeader = contentTypeHeader.substring(0, contentTypeHeader.indexOf(';')).trim();
        }

        switch (contentTypeHeader) {
            case "application/xml":
            case "application/soap+xml":
            case "xml":
            case "text/xml": {
                return ContentType.XML;
            }
            case "application/json":
            case "text/json":
            case "json": {
                return ContentType.JSON;
            }
            default:
                return ContentType.UNKNOWN;
        }
    }

}
