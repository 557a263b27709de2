/*
 * Defines the typed keys under which per-request state is stored on an Undertow exchange, so that
 * separate handlers can share it for the length of one request. That state is the access log
 * entry, audit entry, security context and rejection, plus certificates found in the request or
 * its multipart parts, their parse errors, the request UUID and the detected content type. Other
 * classes read and write the state with getAttachment and putAttachment using these keys. The two
 * static helpers are shortcuts for the UUID and the content type.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.audit.NspAuditLogEntry;
import dk.lansabex.nsp.accesshandler.guards.NspServletRequestRejection;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HttpServerExchangeAttachments {

    public final static AttachmentKey<NspAccessLogEntry> LOG_ENTRY = AttachmentKey.create(NspAccessLogEntry.class);
    public final static AttachmentKey<NspAuditLogEntry> AUDIT_ENTRY = AttachmentKey.create(NspAuditLogEntry.class);
    public final static AttachmentKey<NspSecurityContext> SECURITY_ENTRY = AttachmentKey.create(NspSecurityContext.class);
    public final static AttachmentKey<NspServletRequestRejection> REQUEST_REJECTION = AttachmentKey.create(NspServletRequestRejection.class);
    /**
     * These generic keys are created from the raw Map.class and List.class, so their type
     * arguments are checked only by the compiler. Keys sharing a class are still separate slots,
     * because each create call yields its own key object.
     */
    public final static AttachmentKey<Map<String, X509Certificate>> CERTIFICATES_IN_MULTIPART = AttachmentKey.create(Map.class);
    public final static AttachmentKey<Map<String, Exception>> CERTIFICATE_PARSE_EXCEPTIONS_IN_MULTIPART = AttachmentKey.create(Map.class);
    public final static AttachmentKey<List<X509Certificate>> CERTIFICATES_IN_REQUEST = AttachmentKey.create(List.class);
    public final static AttachmentKey<List<String>> CERTIFICATE_REFERENCES_IN_REQUEST = AttachmentKey.create(List.class);
    public final static AttachmentKey<List<Exception>> CERTIFICATE_PARSE_EXCEPTIONS_IN_REQUEST = AttachmentKey.create(List.class);
    public final static AttachmentKey<UUID> REQUEST_UUID = AttachmentKey.create(UUID.class);
    public final static AttachmentKey<NspContentTypeDetector.ContentType> CONTENT_TYPE = AttachmentKey.create(NspContentTypeDetector.ContentType.class);

    /**
     * Returns null when no UUID has been attached yet, so log messages that use it may print
     * "null".
     */
    public static UUID requestUUID(HttpServerExchange exchange) {
        return exchange.getAttachment(REQUEST_UUID);
    }

    public static NspContentTypeDetector.ContentType contentType(HttpServerExchange exchange) {
        return exchange.getAttachment(CONTENT_TYPE);
    }

}
