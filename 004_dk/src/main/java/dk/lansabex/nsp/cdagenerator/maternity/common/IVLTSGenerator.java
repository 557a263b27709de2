/*
 * Builds HL7 v3 IVL_TS time intervals with a low and a high bound from two timestamps. Each bound
 * becomes its own IVXB_TS element. A non-null timestamp is written as that element's formatted
 * value. A null timestamp is marked with the null flavor "NA" instead.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.hl7.v3.IVLTS;
import org.hl7.v3.IVXBTS;
import org.hl7.v3.ObjectFactory;

public class IVLTSGenerator {

    private final ObjectFactory objectFactory;
    private final TimeFormatter timeFormatter;

    public IVLTSGenerator(ObjectFactory objectFactory, TimeFormatter timeFormatter) {
        this.objectFactory = objectFactory;
        this.timeFormatter = timeFormatter;
    }

    /**
     * Formats each offset timestamp with the formatter that timeFormatter supplies, rather than
     * through formatDateTime.
     */
    public IVLTS createIVLTS(final OffsetDateTime lowDT, final OffsetDateTime highDT) {
        IVLTS time = objectFactory.createIVLTS();

        IVXBTS low = objectFactory.createIVXBTS();
        if (lowDT != null) {
            low.setValue(lowDT.format(timeFormatter.getDateTimeFormatter()));
        } else {
            // The low element is still created and attached, so the interval always has both
            // bounds, even when both inputs are null.
            low.getNullFlavors().add("NA");
        }
        time.setLow(low);

        IVXBTS high = objectFactory.createIVXBTS();
        if (highDT != null) {
            high.setValue(highDT.format(timeFormatter.getDateTimeFormatter()));
        } else {
            high.getNullFlavors().add("NA");
        }
        time.setHigh(high);

        return time;
    }

    /**
     * Same null rules as the offset overload, but formatting is handed to
     * timeFormatter.formatDateTime.
     */
    public IVLTS createIVLTS(final LocalDateTime lowDT, final LocalDateTime highDT) {
        IVLTS time = objectFactory.createIVLTS();

        IVXBTS low = objectFactory.createIVXBTS();
        if (lowDT != null) {
            low.setValue(timeFormatter.formatDateTime(lowDT));
        } else {
            low.getNullFlavors().add("NA");
        }
        time.setLow(low);

        IVXBTS high = objectFactory.createIVXBTS();
        if (highDT != null) {
            high.setValue(timeFormatter.formatDateTime(highDT));
        } else {
            high.getNullFlavors().add("NA");
        }
        time.setHigh(high);

        return time;
    }
}
