/*
 * Holds one HL7 organizer object and returns the same instance it was constructed with, without
 * reading or changing it.
 */
package dk.lansabex.nsp.maternity.observationreader;

import org.hl7.v3.POCDMT000040Organizer;

/**
 * An organizer nested in another organizer.
 */
public class CDAOrganizer {
    private final POCDMT000040Organizer organizer;

    public CDAOrganizer(POCDMT000040Organizer organizer) {
        this.organizer = organizer;
    }

    public POCDMT000040Organizer getOrganizer() {
        return organizer;
    }
}
