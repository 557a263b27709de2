/*
 * Turns a pregnancy course's closed timestamp into a simple status: a timestamp means the course
 * is closed, and no timestamp means it is open.
 */
package dk.lansabex.nsp.maternity.data.client;

import dk.lansabex.nsp.maternity.facade.common.Constants;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import javax.xml.datatype.XMLGregorianCalendar;

public class PregnancyCourseStatus {
    private final String episodeOfCareId;
    private final boolean closed;
    private final LocalDateTime closedDateTime;

    /**
     * A non-null calendar is shifted to the same instant in Constants.ZONE_ID and its zone is then
     * dropped, so closedDateTime is a local time in that zone. A null calendar gives closed=false
     * and closedDateTime=null, so the flag and the time are always either both set or both empty.
     */
    public static PregnancyCourseStatus createPregnancyCourseStatus(String episodeOfCareId, XMLGregorianCalendar closed) {
        if (closed != null) {
            ZonedDateTime utcZoned = closed.toGregorianCalendar().toZonedDateTime().withZoneSameInstant(Constants.ZONE_ID);
            LocalDateTime ldt = utcZoned.toLocalDateTime();
            return new PregnancyCourseStatus(episodeOfCareId, true, ldt);
        } else {
            return new PregnancyCourseStatus(episodeOfCareId, false, null);
        }
    }

    public PregnancyCourseStatus(String episodeOfCareId, boolean closed, LocalDateTime closedDateTime) {
        this.episodeOfCareId = episodeOfCareId;
        this.closed = closed;
        this.closedDateTime = closedDateTime;
    }

    public String getEpisodeOfCareId() {
        return episodeOfCareId;
    }

    public boolean isClosed() {
        return closed;
    }

    public LocalDateTime getClosedDateTime() {
        return closedDateTime;
    }
}
