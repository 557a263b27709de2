/*
 * Turns pairs or single values of dates, times, years and integers into HL7 IVL_TS intervals. Each
 * two-bound overload sets low and high separately and writes the NA null flavor for a missing
 * bound. The LocalDate and Integer overloads instead collapse a fully empty pair into one interval
 * flagged NO_INFORMATION, while the OffsetDateTime and LocalDateTime overloads always emit both
 * bounds. Formatting goes through the shared TimeFormatter.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.hl7.v3.IVLTS;
import org.hl7.v3.IVXBTS;
import org.hl7.v3.ObjectFactory;

public class IVLTGenerator {
    private final ObjectFactory o;
    private final TimeFormatter timeFormatter;

    public IVLTGenerator(ObjectFactory o, TimeFormatter timeFormatter) {
        this.o = o;
        this.timeFormatter = timeFormatter;
    }

    /**
     * Formats the OffsetDateTime directly with the formatter's DateTimeFormatter, whereas the
     * LocalDateTime overload goes through formatDateTime.
     */
    public IVLTS createIVLTS(OffsetDateTime low, OffsetDateTime high) {
        var time = o.createIVLTS();

        var from = o.createIVXBTS();
        if (low != null) {
            from.setValue(low.format(timeFormatter.getDateTimeFormatter()));
        } else {
            from.getNullFlavors().add("NA");
        }
        time.setLow(from);

        var to = o.createIVXBTS();
        if (high != null) {
            to.setValue(high.format(timeFormatter.getDateTimeFormatter()));
        } else {
            to.getNullFlavors().add("NA");
        }
        time.setHigh(to);

        return time;
    }

    public IVLTS createIVLTS(LocalDateTime low, LocalDateTime high) {
        var time = o.createIVLTS();

        var from = o.createIVXBTS();
        if (low != null) {
            from.setValue(timeFormatter.formatDateTime(low));
        } else {
            from.getNullFlavors().add("NA");
        }
        time.setLow(from);

        var to = o.createIVXBTS();
        if (high != null) {
            to.setValue(timeFormatter.formatDateTime(high));
        } else {
            to.getNullFlavors().add("NA");
        }
        time.setHigh(to);

        return time;
    }

    public IVLTS createIVLTS(LocalDate low, LocalDate high) {
        if (low == null && high == null) {
            return createIVLTS(NullFlavor.NO_INFORMATION);
        }

        var time = o.createIVLTS();

        var from = o.createIVXBTS();
        if (low != null) {
            from.setValue(timeFormatter.formatDate(low));
        } else {
            from.getNullFlavors().add("NA");
        }
        time.setLow(from);

        var to = o.createIVXBTS();
        if (high != null) {
            to.setValue(timeFormatter.formatDate(high));
        } else {
            to.getNullFlavors().add("NA");
        }
        time.setHigh(to);

        return time;
    }

    /**
     * Bounds are written as plain decimal strings: 2019 and 2021 give low 2019 and high 2021, and
     * a single null bound gives NA.
     */
    public IVLTS createIVLTS(Integer low, Integer high) {
        if (low == null && high == null) {
            return createIVLTS(NullFlavor.NO_INFORMATION);
        }

        var time = o.createIVLTS();

        var from = o.createIVXBTS();
        if (low != null) {
            from.setValue(String.valueOf(low));
        } else {
            from.getNullFlavors().add("NA");
        }
        time.setLow(from);

        var to = o.createIVXBTS();
        if (high != null) {
            to.setValue(String.valueOf(high));
        } else {
            to.getNullFlavors().add("NA");
        }
        time.setHigh(to);

        return time;
    }

    /**
     * A single date sets the interval's own value, not low or high; null gives NO_INFORMATION.
     */
    public IVLTS createIVLTS(LocalDate localDate) {
        if (localDate != null) {
            var time = o.createIVLTS();
            time.setValue(timeFormatter.formatDate(localDate));

            return time;
        } else {
            return createIVLTS(NullFlavor.NO_INFORMATION);
        }
    }

    public IVLTS createYear(Integer year) {
        if (year != null) {
            var time = o.createIVLTS();
            // Zero-padded to four digits, so 2024 stays 2024 and 987 becomes 0987.
            time.setValue(String.format("%04d", year));

            return time;
        } else {
            return createIVLTS(NullFlavor.NO_INFORMATION);
        }
    }

    /**
     * Fallback for the null cases: an interval holding only the given null flavor's code, with no
     * value or bounds.
     */
    public IVLTS createIVLTS(NullFlavor nullFlavor) {
        var time = o.createIVLTS();
        time.getNullFlavors().add(nullFlavor.getCode());

        return time;
    }


}
