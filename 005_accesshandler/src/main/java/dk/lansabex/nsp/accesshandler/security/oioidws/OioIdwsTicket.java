/*
 * Wraps an OIO-IDWS citizen identity token as an NSP ticket. It exposes the token's audience
 * restriction and validity window and judges validity by the token's own timestamp check; it never
 * creates a request with context.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.accesshandler.security.NspTicket;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.ModelException;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import org.w3c.dom.Element;

public class OioIdwsTicket extends NspTicket {

    private final CitizenIdentityToken citizenIdentityToken;

    public OioIdwsTicket(final SecurityContext.Ticket.Federation federation, final Date ticketCreationDate, final CitizenIdentityToken citizenIdentityToken) {
        super(federation, ticketCreationDate);

        this.citizenIdentityToken = citizenIdentityToken;
    }

    /**
     * Returns empty for a missing token or for an audience that is null, empty or whitespace only;
     * otherwise it returns the untrimmed value.
     */
    public Optional<String> getAudience() {
        if (citizenIdentityToken != null) {
            if (citizenIdentityToken.getAudienceRestriction() != null && !citizenIdentityToken.getAudienceRestriction().trim().isEmpty()) {
                return Optional.ofNullable(citizenIdentityToken.getAudienceRestriction());
            }
        }

        return Optional.empty();
    }

    /**
     * Requires a non-null token, since nothing here guards it; the conversion to an optional
     * ZonedDateTime comes from NspTicket.
     */
    public Optional<ZonedDateTime> getValidFrom() {
        return toOptionalZonedDateTime(citizenIdentityToken.getNotBefore());
    }

    public Optional<ZonedDateTime> getValidTo() {
        return toOptionalZonedDateTime(citizenIdentityToken.getNotOnOrAfter());
    }

    @Override
    public boolean isValid() {
        // A missing token, or any ModelException from validateTimestamp such as a token that is no
        // longer or not yet valid, yields false instead of an exception.
        try {
            if (citizenIdentityToken == null) {
                return false;
            }

            citizenIdentityToken.validateTimestamp();

            return true;
        } catch (final ModelException me) {
            return false;
        }
    }

    public Optional<String> createRequestWithContext(final Element requestBody, final Element... headers) {
        // No request with context is created for an OIO-IDWS ticket
        return Optional.empty();
    }
}
