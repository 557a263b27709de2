/*
 * Base for security tickets: it holds the federation and an optional creation date, and converts
 * that date to a UTC ZonedDateTime.
 */
package dk.lansabex.nsp.accesshandler.security;

import dk.lansabex.nsp.security.SecurityContext;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

public abstract class NspTicket implements SecurityContext.Ticket
{
    private final SecurityContext.Ticket.Federation federation;
    private final Date ticketCreationDate;

    public NspTicket(SecurityContext.Ticket.Federation federation, Date ticketCreationDate)
    {
        this.federation = federation;
        this.ticketCreationDate = ticketCreationDate;
    }

    @Override
    public SecurityContext.Ticket.Federation getFederation()
    {
        return this.federation;
    }

    @Override
    public Optional<ZonedDateTime> getCreated()
    {
        return toOptionalZonedDateTime(ticketCreationDate);
    }

    /**
     * Converts to UTC through the system zone, and the instant stays the same. For example, a Date
     * at epoch millisecond 0 becomes 1970-01-01T00:00Z on any host. A null date gives an empty
     * Optional.
     */
    protected static Optional<ZonedDateTime> toOptionalZonedDateTime(Date date)
    {
        if (date == null)
        {
            return Optional.empty();
        }
        return Optional.of(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
    }
}
