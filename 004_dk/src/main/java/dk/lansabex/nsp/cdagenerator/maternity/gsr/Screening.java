/*
 * Carries one screening result keyed by ScreeningType, with its value, unit, date, the
 * ServiceActor involved and an update timestamp. All six fields are set in the constructor and
 * only read afterwards.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;

import java.time.Instant;
import java.time.LocalDate;

public class Screening {
    /**
     * A point in time for the last update, separate from the calendar date held in date.
     */
    private Instant updated;
    private ServiceActor serviceActor;
    private ScreeningType key;
    /**
     * Value and unit are separate free-text strings, so a result such as 5.5 with unit mmol/l
     * travels as "5.5" and "mmol/l", and nothing here parses or checks either one.
     */
    private String value;
    private String unit;
    private LocalDate date;

    public Screening(Instant updated, ServiceActor serviceActor, ScreeningType key, String value, String unit, LocalDate date) {
        this.updated = updated;
        this.serviceActor = serviceActor;
        this.key = key;
        this.value = value;
        this.unit = unit;
        this.date = date;
    }

    public Instant getUpdated() {
        return updated;
    }

    public ServiceActor getServiceActor() {
        return serviceActor;
    }

    public ScreeningType getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public LocalDate getDate() {
        return date;
    }
}
