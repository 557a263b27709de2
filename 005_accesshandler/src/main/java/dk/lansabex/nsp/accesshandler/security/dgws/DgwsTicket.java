/*
 * Represents a DGWS ticket backed by an accepted ID card. Validity comes from the card's created
 * and expiry dates. createRequestWithContext wraps a caller's body and extra headers in a new SOSI
 * request that carries the card, and returns it serialized as XML text. Outgoing requests reuse
 * the stored flow ID when one is set.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.lansabex.nsp.accesshandler.security.NspTicket;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.xml.XmlUtil;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.w3c.dom.Element;

public class DgwsTicket extends NspTicket {
    private final IDCard idCard;
    private final SOSIFactory sosiFactory;
    private final String flowID;

    public DgwsTicket(SecurityContext.Ticket.Federation federation, Date ticketCreationDate, IDCard idCard, SOSIFactory sosiFactory, String flowID) {
        super(federation, ticketCreationDate);

        this.idCard = idCard;
        this.sosiFactory = sosiFactory;
        this.flowID = flowID;
    }

    @Override
    public Optional<String> getAudience() {
        return Optional.empty();
    }

    @Override
    public Optional<ZonedDateTime> getValidFrom() {
        return toOptionalZonedDateTime(idCard.getCreatedDate());
    }

    @Override
    public Optional<ZonedDateTime> getValidTo() {
        return toOptionalZonedDateTime(idCard.getExpiryDate());
    }

    @Override
    public boolean isValid() {
        // A null card counts as invalid, which makes createRequestWithContext return empty.
        return idCard != null && idCard.isValidInTime();
    }

    @Override
    public Optional<String> createRequestWithContext(Element requestBody, Element... headers) {
        // The arguments are checked before validity, so null input fails even when the card has
        // expired.
        if (requestBody == null) {
            throw new NullPointerException("requestBody");
        } else if (headers == null) {
            throw new NullPointerException("headers");
        }

        Optional<String> requestString = Optional.empty();
        // An invalid or expired card gives an empty Optional rather than an exception.
        if (isValid()) {
            // Make sure only one request at the time is built
            synchronized (idCard) {
                // The stored flow ID is reused; without one, each request gets a new random flow
                // ID, so requests from such a ticket share no flow.
                Request request = sosiFactory.createNewRequest(false, flowID != null ? flowID : UUID.randomUUID().toString());
                request.setIDCard(idCard);

                for (Element header : headers) {
                    // A null header aborts the build with NullPointerException, and no request
                    // string is returned.
                    if (header == null) {
                        throw new NullPointerException("header");
                    }

                    request.addNonSOSIHeader(header);
                }

                request.setBody(requestBody);

                requestString = Optional.of(XmlUtil.node2String(request.serialize2DOMDocument(), false, true));
            }
        }

        return requestString;
    }
}
