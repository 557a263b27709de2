/*
 * Holds one HL7 encounter object and hands back the same instance it was given, without reading or
 * changing it.
 */
package dk.lansabex.nsp.maternity.observationreader;

import org.hl7.v3.POCDMT000040Encounter;

/**
 * An encounter found in an organizer.
 */
public class CDAEncounter {
    /**
     * Set once by the constructor and never reassigned; it may be null if null was passed in.
     */
    private final POCDMT000040Encounter encounter;

    public CDAEncounter(POCDMT000040Encounter encounter) {
        this.encounter = encounter;
    }

    public POCDMT000040Encounter getEncounter() {
        return encounter;
    }
}
