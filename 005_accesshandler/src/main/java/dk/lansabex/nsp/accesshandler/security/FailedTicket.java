/*
 * Models a Ticket with fixed answers: apart from the federation and the optional validity dates,
 * every query returns empty or false.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * <p>Ticket of a failed security context. The ticket is never valid and has no audience,
 * creation date or request context; only the federation and an optional validity period
 * are retained.</p>
 */
public class FailedTicket implements SecurityContext.Ticket {
    private final SecurityContext.Ticket.Federation federation;
    private final ZonedDateTime ticketValidFromDate;
    private final ZonedDateTime ticketValidToDate;

    /**
     * Both dates stay null, so getValidFrom and getValidTo return empty.
     */
    public FailedTicket(SecurityContext.Ticket.Federation federation) {
        this(federation, null, null);
    }

    public FailedTicket(SecurityContext.Ticket.Federation federation, ZonedDateTime ticketValidFromDate,
                        ZonedDateTime ticketValidToDate) {
        this.federation = federation;
        this.ticketValidFromDate = ticketValidFromDate;
        this.ticketValidToDate = ticketValidToDate;
    }

    public Optional<String> getAudience() {
        return Optional.empty();
    }

    public Optional<ZonedDateTime> getCreated() {
        return Optional.empty();
    }

    public SecurityContext.Ticket.Federation getFederation() {
        return this.federation;
    }

    /**
     * ofNullable turns a missing date into an empty Optional instead of failing.
     */
    public Optional<ZonedDateTime> getValidFrom() {
        return Optional.ofNullable(ticketValidFromDate);
    }

    public Optional<ZonedDateTime> getValidTo() {
        return Optional.ofNullable(ticketValidToDate);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * No request can be built from a failed ticket; the result is empty whatever arguments are
     * passed.
     */
    public Optional<String> createRequestWithContext(Element requestBody, Element... headers) {
        return Optional.empty();
    }
}
