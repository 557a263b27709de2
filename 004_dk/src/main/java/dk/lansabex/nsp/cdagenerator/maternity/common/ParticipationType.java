package dk.lansabex.nsp.cdagenerator.maternity.common;

/**
 * HL7 ParticipationType codes (code system 2.16.840.1.113883.6.24) used as assigned author code.
 */
public enum ParticipationType {
    RESP("responsible party");

    private final String displayName;

    ParticipationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
