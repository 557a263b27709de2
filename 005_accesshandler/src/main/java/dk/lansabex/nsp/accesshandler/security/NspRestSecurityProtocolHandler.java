/*
 * Sets up JSON Web Token (JTP-H) security for a REST request on the NspSecurityContext already
 * attached to the exchange. Requests that were already rejected, or whose URI is excluded, are
 * left alone. Otherwise the federation is recorded and the Bearer values from the Authorization
 * headers are parsed, with signature keys found by key id. The context is then either marked
 * failed or given a JtphSecurityContext. handleResponse does nothing.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.NspContentTypeDetector;
import dk.lansabex.nsp.accesshandler.NspServletRequest;
import dk.lansabex.nsp.accesshandler.NspServletResponse;
import dk.lansabex.nsp.accesshandler.config.JsonWebTokenProfileForHealthcareConfiguration;
import dk.lansabex.nsp.accesshandler.config.NspSecurityProtocolHandlerPatternMatcher;
import dk.lansabex.nsp.accesshandler.security.jtph.JtphSecurityContext;
import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.ProtectedHeader;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;

import java.security.Key;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NspRestSecurityProtocolHandler {

    private static final Logger LOG = Logger.getLogger(NspRestSecurityProtocolHandler.class.getName());

    /**
     * These are shared by all handler instances and decide, per URI, whether security handling is
     * skipped.
     */
    private static final NspSecurityProtocolHandlerPatternMatcher SKIP
      = new NspSecurityProtocolHandlerPatternMatcher();
    private static final JsonWebTokenProfileForHealthcareConfiguration CONFIG
      = new JsonWebTokenProfileForHealthcareConfiguration();

    private final HttpServerExchange exchange;
    private final NspSecurityContext securityContext;
    private final JwtParser jwtParser;

    public NspRestSecurityProtocolHandler(HttpServerExchange exchange) {
        this.exchange = exchange;
        // The SECURITY_ENTRY attachment must already hold an NspSecurityContext before
        // construction. Otherwise the cast fails here, or handleRequest fails when it first uses
        // the context.
        this.securityContext = (NspSecurityContext) exchange.getAttachment(HttpServerExchangeAttachments.SECURITY_ENTRY);

        // The parser is built once per handler. The key locator is consulted for each token to
        // pick the verification key from its header.
        this.jwtParser = Jwts.parser()
          .keyLocator(this::locateKey)
          .build();
    }

    public void handleRequest(NspServletRequest nspServletRequest) {
        // If rejection has previously been issued we don't handle the request
        if (this.exchange.getAttachment(HttpServerExchangeAttachments.REQUEST_REJECTION) != null) {
            return;
        }

        // Skipping Security Handlers for specific url patterns
        if (SKIP.matches(this.exchange.getRequestURI())) {
            return;
        }

        // Fail message if JsonWebTokenProfileForHealthcare support is not enabled
        if (!CONFIG.isEnabled()) {
            // The enabled check comes after the rejection and skip checks, so skipped URIs pass
            // even when support is disabled.
            throw new IllegalStateException("Support for 'Json Web Token for Healthcare' is disabled");
        }

        // Setting up federation on the security context
        SecurityContext.Ticket.Federation federation = NspFederation.getFederation();
        // The federation is set before any token is parsed, so even a context that is later marked
        // failed yields FailedTicket objects carrying it.
        this.securityContext.setFederation(federation);

        // Getting all "Authorization" headers is used to form a list of tickets for the given
        // request which is passed on to the JtphSecurityContext for further processing
        final Optional<HeaderValues> authorizationHeaders
          = Optional.ofNullable(this.exchange.getRequestHeaders().get(NspContentTypeDetector.AUTHORIZATION));

        // With no Authorization header at all, nothing more happens. The protocol stays unset, so
        // the context answers with empty values and a FailedTicket.
        if (authorizationHeaders.isPresent()) {
            // The "Bearer " prefix is case-sensitive and needs exactly one space; "bearer x" is
            // skipped. For headers ["Basic abc", "Bearer eyJ..."], one token is parsed. A token
            // that fails jjwt parsing (bad signature, unknown key, expired) is logged and marks the
            // context failed, so the request goes on with a failed ticket.
            final List<Jws<Claims>> jsonWebTokens = authorizationHeaders.map(Collection::stream).orElseGet(Stream::empty)
              // Skipping empty authorization headers
              .filter(Objects::nonNull)
              // Removes leading and trailing whitespaces etc.
              .map(String::trim)
              // Skipping none Bearer authorization headers (ex "Basic")
              .filter((s) -> s.startsWith("Bearer "))
              // Stripping out the "Bearer " prefix
              .map((s) -> s.substring("Bearer ".length()))
              // Parsing the JWS / JWT and deserialize the security headers
              .map(this::parseSignedClaims)
              .collect(Collectors.toList());

            if (jsonWebTokens.contains(null)) {
                return;
            }

            // Exactly one bearer access token is accepted per exchange
            if (jsonWebTokens.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Every header value is listed, not only the Bearer ones, with credentials
                // removed. For example, "Basic abc" is logged as "[Basic ***]".
                authorizationHeaders.map(Collection::stream).orElseGet(Stream::empty).forEach((h) -> sb.append('[').append(redact(h)).append(']'));

                LOG.log(Level.WARNING, "No JWT found in Authorization header (RequestID: "
                  + HttpServerExchangeAttachments.requestUUID(this.exchange) + "): " + sb);
                securityContext.markAsFailed();
            } else if (jsonWebTokens.size() > 1) {
                StringBuilder sb = new StringBuilder();
                authorizationHeaders.map(Collection::stream).orElseGet(Stream::empty).forEach((h) -> sb.append('[').append(redact(h)).append(']'));

                LOG.log(Level.WARNING, "More than one JWT found in Authorization header (RequestID: "
                  + HttpServerExchangeAttachments.requestUUID(this.exchange) + "): " + sb);

                securityContext.markAsFailed();
            } else {
                // The protocol is set only when exactly one token was parsed, so context queries
                // are routed to the JTP-H branch.
                securityContext.setSecurityProtocol(SecurityProtocol.JTP_H);

                JtphSecurityContext jtphSecurityContext = new JtphSecurityContext(federation, jsonWebTokens.get(0),
                  HttpServerExchangeAttachments.requestUUID(exchange));

                // Setting on security context for just in time resolving
                securityContext.setJtphSecurityContext(jtphSecurityContext);

                // If ticket validation is success we are setting up claims, payload and headers as attributes
                jtphSecurityContext.getTicket().filter(SecurityContext.Ticket::isValid).ifPresent((d) -> {
                    // The request attributes are set only for a valid ticket. With an invalid
                    // ticket, the JtphSecurityContext stays installed but no attributes are added.
                    nspServletRequest.setAttribute("dk.nsp.security.jtph.claims", jtphSecurityContext.buildClaimsMap());
                    nspServletRequest.setAttribute("dk.nsp.security.jtph.payload", jtphSecurityContext.buildPayloadMap());
                    nspServletRequest.setAttribute("dk.nsp.security.jtph.header", jtphSecurityContext.buildHeaderMap());
                });
            }
        }
    }

    // A token jjwt cannot parse or verify gives null, after it is logged and the context marked failed
    private Jws<Claims> parseSignedClaims(String token) {
        try {
            return this.jwtParser.parseSignedClaims(token);
        } catch (JwtException e) {
            LOG.log(Level.WARNING, "Invalid JWT in Authorization header (RequestID: "
              + HttpServerExchangeAttachments.requestUUID(this.exchange) + "): " + redact("Bearer " + token), e);
            securityContext.markAsFailed();
            return null;
        }
    }

    // Keeps only the authorization scheme of a header value so credentials are not logged
    private static String redact(String header) {
        // The value is trimmed first, then cut at the first space. "Bearer abc.def" becomes
        // "Bearer ***", and a value with no space becomes " ***".
        if (header == null) {
            return "null";
        }
        String trimmed = header.trim();
        int space = trimmed.indexOf(' ');
        return (space > 0 ? trimmed.substring(0, space) : "") + " ***";
    }

    /**
     * Returns null when the header is not a protected header, has no key id, or the configuration
     * has no signing key for that id. The parser is then left without a verification key.
     */
    private Key locateKey(Header header) {
        return Optional.ofNullable(header)
          .filter(ProtectedHeader.class::isInstance)
          .map(ProtectedHeader.class::cast)
          .map(ProtectedHeader::getKeyId)
          .flatMap(CONFIG::getSigningKey)
          .orElse(null);
    }

    public void handleResponse(NspServletResponse nspServletResponse) {
    }
}
