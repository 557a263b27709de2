/*
 * Reads a CDA observation or procedure through one set of accessors, taking each field from
 * whichever object is set and falling back to null or an empty list. Only an observation supplies
 * values and interpretation codes, so a procedure-backed instance has none. The value accessors
 * wrap a value in CDAValue. The unique variants first require at most one value and throw
 * IllegalStateException otherwise.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.CE;
import org.hl7.v3.II;
import org.hl7.v3.IVLTS;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040Procedure;

/**
 * An observation or a procedure of a CDA entry, read through one interface. Either may be null;
 * such an observation matches nothing and has no code or values.
 */
public class CDAObservation {
    /**
     * Each constructor sets one of these two fields and leaves the other null, so at most one is
     * non-null.
     */
    private final POCDMT000040Observation observation;
    private final POCDMT000040Procedure procedure;

    public CDAObservation(POCDMT000040Observation observation) {
        this.observation = observation;
        this.procedure = null;
    }

    public CDAObservation(POCDMT000040Procedure procedure) {
        this.observation = null;
        this.procedure = procedure;
    }

    public POCDMT000040Observation getObservation() {
        return observation;
    }

    public POCDMT000040Procedure getProcedure() {
        return procedure;
    }

    public boolean matches(CDAObservationTemplateID templateId) {
        // Compares the template's id string with each template id's root and ignores the
        // extension; a template id with a null root does not match, and with no template ids the
        // result is false.
        return getTemplateIds().stream().anyMatch(ii -> templateId.getIdString().equals(ii.getRoot()));
    }

    public CD getCode() {
        // The observation is checked first, so its code wins; with neither object set the result
        // is null.
        return observation != null ? observation.getCode() : procedure != null ? procedure.getCode() : null;
    }

    /**
     * The method codes.
     */
    public List<CE> getCEs() {
        return observation != null ? observation.getMethodCodes() : procedure != null ? procedure.getMethodCodes() : Collections.emptyList();
    }

    public String getInterpretationCode() {
        // Only the first interpretation code's code string is returned and any further codes are
        // ignored; a procedure gives null.
        return observation == null || observation.getInterpretationCodes().isEmpty() ? null
                : observation.getInterpretationCodes().get(0).getCode();
    }

    public List<ANY> getValues() {
        // A procedure or an empty instance gets a new empty ArrayList on every call, not one
        // shared with any object.
        return observation != null ? observation.getValues() : new ArrayList<>();
    }

    public IVLTS getEffectiveTime() {
        return observation != null ? observation.getEffectiveTime() : procedure != null ? procedure.getEffectiveTime() : null;
    }

    /**
     * String form of the first value (see CDAValue); null without values.
     */
    public String getStringValue() {
        CDAValue value = first();
        return value != null ? value.getStringValue() : null;
    }

    public String getUnit() {
        // Like getStringValue, this reads only the first value, so the units of any later values
        // are not seen.
        CDAValue value = first();
        return value != null ? value.getStringUnit() : null;
    }

    public String getUniqueValueString() {
        // Goes through unique, so two or more values throw instead of returning the first.
        CDAValue value = unique();
        return value != null ? value.getStringValue() : null;
    }

    public String getUniqueUnit() {
        CDAValue value = unique();
        return value != null ? value.getStringUnit() : null;
    }

    public Boolean getUniqueValueBoolean() {
        CDAValue value = unique();
        return value != null ? value.getBooleanValue() : null;
    }

    private List<II> getTemplateIds() {
        return observation != null ? observation.getTemplateIds() : procedure != null ? procedure.getTemplateIds() : Collections.emptyList();
    }

    private CDAValue first() {
        List<ANY> values = getValues();
        // Only index 0 is wrapped; an empty list gives null rather than an exception.
        return values.isEmpty() ? null : new CDAValue(values.get(0));
    }

    /**
     * The value of an observation with exactly one value; more than one is an error.
     */
    private CDAValue unique() {
        List<ANY> values = getValues();
        // Two values give the message "Observation has 2 values, expected one"; an empty list
        // passes this check, and first then returns null.
        if (values.size() > 1) {
            throw new IllegalStateException("Observation has " + values.size() + " values, expected one");
        }
        return first();
    }
}
