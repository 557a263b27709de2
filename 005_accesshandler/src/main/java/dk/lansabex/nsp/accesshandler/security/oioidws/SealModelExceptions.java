/*
 * Recognizes specific ModelExceptions thrown by SEAL's token timestamp validation and turns them
 * into security-context updates instead of request failures. OioIdwsProtocolHandler streams these
 * matchers and calls matches with the exception's message and top stack frame. For the first
 * match, it calls updateSecurityContext on that same instance. matches parses and stores the
 * validity boundary from the message, so updateSecurityContext must follow a successful matches,
 * and instances must not be shared.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.sosi.seal.model.AbstractOIOSAMLToken;
import dk.sosi.seal.xml.XmlUtil;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

public abstract class SealModelExceptions {

    /**
     * Returns true only when the exception is recognized and its date was extracted; both
     * implementations catch every exception and return false instead of throwing.
     */
    public abstract boolean matches(final String message, final String className, final String methodName);

    /**
     * Returns true when the context was updated; false makes the handler rethrow the original
     * exception.
     */
    public abstract boolean updateSecurityContext(final NspSecurityContext securityContext);

    /**
     * Fresh instances on each call keep the state parsed in matches from leaking between requests;
     * list order decides which matcher findFirst tries first.
     */
    public static Stream<SealModelExceptions> stream() {
        final List<SealModelExceptions> knownExceptions = new LinkedList<>();

        knownExceptions.add(new TicketNoLongerValid());
        knownExceptions.add(new TicketNotYetValid());

        return knownExceptions.stream();
    }

    private final static class TicketNoLongerValid extends SealModelExceptions {

        // End of the token's validity, parsed from the exception message
        private ZonedDateTime notOnOrAfter;

        @Override
        public boolean matches(final String message, final String className, final String methodName) {
            // Any parse failure is caught and reported as no match, for example a message without
            // "end: ", where split yields one element, or fewer than 21 characters after it.
            try {
                // Thrown from dk.sosi.seal.model.AbstractOIOSAMLToken.validateTimestamp()

                if (!className.equals(AbstractOIOSAMLToken.class.getName()) ||
                        !methodName.startsWith("validateTimestamp") ||
                        !message.startsWith("OIOSAML token no longer valid")) {
                    return false;
                }

                // Text following "end: "
                final String datePart = message.split("end: ")[1];

                // First 21 characters of the timestamp
                final String iso8601String = datePart.substring(0, 21);

                final Date date = XmlUtil.getDateFormat(true).parse(iso8601String);

                // Converted to UTC and kept for updateSecurityContext.
                notOnOrAfter = ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean updateSecurityContext(final NspSecurityContext securityContext) {
            // Null means matches did not succeed on this instance, so nothing is recorded.
            if (notOnOrAfter != null) {

                securityContext.setTicketValidToDate(notOnOrAfter);
                // The end date is recorded and the context marked failed, so the handler swallows
                // the exception and the request carries on in a failed state.
                securityContext.markAsFailed();

                return true;
            }

            return false;
        }
    }

    private final static class TicketNotYetValid extends SealModelExceptions {

        // Start of the token's validity, parsed from the exception message
        private ZonedDateTime notBefore;

        @Override
        public boolean matches(final String message, final String className, final String methodName) {
            // Mirrors TicketNoLongerValid for the start boundary, with "start: " as the split
            // marker; the same parse failures give false.
            try {
                // Thrown from dk.sosi.seal.model.AbstractOIOSAMLToken.validateTimestamp()

                if (!className.equals(AbstractOIOSAMLToken.class.getName()) ||
                        !methodName.startsWith("validateTimestamp") ||
                        !message.startsWith("OIOSAML token is not valid yet")) {
                    return false;
                }

                // Text following "start: "
                final String datePart = message.split("start: ")[1];

                // First 21 characters of the timestamp
                final String iso8601String = datePart.substring(0, 21);

                final Date date = XmlUtil.getDateFormat(true).parse(iso8601String);

                notBefore = ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean updateSecurityContext(final NspSecurityContext securityContext) {
            // Records the start of validity instead of the end, then fails the context the same
            // way.
            if (notBefore != null) {
                securityContext.setTicketValidFromDate(notBefore);
                securityContext.markAsFailed();

                return true;
            }

            return false;
        }
    }
}
