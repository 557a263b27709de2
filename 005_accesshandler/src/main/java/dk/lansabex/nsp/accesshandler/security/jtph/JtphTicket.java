/*
 * Ticket view over a validated token. It reads issue time, expiry and audience straight from the
 * claims on each call, matched against the audience configured for the issuer.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.w3c.dom.Element;

public class JtphTicket implements SecurityContext.Ticket {
    private final Federation federation;
    private final Jws<Claims> jsonWebToken;
    private final String audience;

    public JtphTicket(Federation federation, Jws<Claims> jsonWebToken, String audience) {
        this.federation = federation;
        this.jsonWebToken = jsonWebToken;
        this.audience = audience;
    }

    @Override
    public boolean isValid() {
        // Reports only whether a token object exists. The claims were checked before this object
        // was built.
        return jsonWebToken != null;
    }

    @Override
    public Federation getFederation() {
        return federation;
    }

    @Override
    public Optional<String> getAudience() {
        // Returns the token audience that equals the configured one, or an empty Optional if none
        // matches.
        return jsonWebToken.getPayload().getAudience().stream()
                .filter(audience::equals)
                .findFirst();
    }

    @Override
    public Optional<ZonedDateTime> getCreated() {
        // Creation time and valid-from time are both the issued-at claim. Validation guarantees it
        // is non-null, so Optional.of is used and cannot fail here.
        return Optional.of(ZonedDateTime.ofInstant(jsonWebToken.getPayload().getIssuedAt().toInstant(), ZoneId.systemDefault()));
    }

    @Override
    public Optional<ZonedDateTime> getValidFrom() {
        return Optional.of(ZonedDateTime.ofInstant(jsonWebToken.getPayload().getIssuedAt().toInstant(), ZoneId.systemDefault()));
    }

    @Override
    public Optional<ZonedDateTime> getValidTo() {
        return Optional.of(ZonedDateTime.ofInstant(jsonWebToken.getPayload().getExpiration().toInstant(), ZoneId.systemDefault()));
    }

    @Override
    public Optional<String> createRequestWithContext(Element requestBody, Element... headers) {
        // No request is ever produced from this ticket. The result is always empty.
        return Optional.empty();
    }

}
