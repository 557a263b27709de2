package dk.lansabex.nsp.cdagenerator.maternity.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.hl7.v3.ObjectFactory;
import org.hl7.v3.TS;

/**
 * Formats HL7 timestamps and dates in one zone.
 */
public class TimeFormatter {
    private final ObjectFactory o;
    private final DateTimeFormatter dateTimeFormatter;
    private final DateTimeFormatter dateFormatter;
    private final ZoneId zoneId;

    public TimeFormatter(ObjectFactory o, String dateTimeFormat, String dateFormat, ZoneId zoneId) {
        this.o = o;
        this.zoneId = zoneId;
        this.dateTimeFormatter = DateTimeFormatter.ofPattern(dateTimeFormat).withZone(zoneId);
        this.dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
    }

    public DateTimeFormatter getDateTimeFormatter() {
        return dateTimeFormatter;
    }

    /**
     * The local time is read as a time in the formatter's zone.
     */
    public String formatDateTime(LocalDateTime timestamp) {
        return dateTimeFormatter.format(timestamp.atZone(zoneId));
    }

    public String formatDate(LocalDate date) {
        return dateFormatter.format(date);
    }

    public TS createTimestamp(LocalDateTime timestamp) {
        TS ts = o.createTS();
        ts.setValue(formatDateTime(timestamp));
        return ts;
    }

    /**
     * Birth date from a CPR number ddMMyy-sxxx: the 7th digit with the year gives the century.
     * A CPR that cannot be read gives a TS with null flavor NI.
     */
    public TS createBirthTimeFromIdentifier(String cpr) {
        TS ts = o.createTS();
        try {
            int day = Integer.parseInt(cpr.substring(0, 2));
            int month = Integer.parseInt(cpr.substring(2, 4));
            int year = Integer.parseInt(cpr.substring(4, 6));
            int centuryDigit = Character.getNumericValue(cpr.charAt(6));
            int century;
            if (centuryDigit <= 3) {
                century = 1900;
            } else if (centuryDigit == 4 || centuryDigit == 9) {
                century = year <= 36 ? 2000 : 1900;
            } else {
                century = year <= 57 ? 2000 : 1800;
            }
            ts.setValue(formatDate(LocalDate.of(century + year, month, day)));
        } catch (RuntimeException e) {
            ts.getNullFlavors().add(NullFlavor.NO_INFORMATION.getCode());
        }
        return ts;
    }
}
