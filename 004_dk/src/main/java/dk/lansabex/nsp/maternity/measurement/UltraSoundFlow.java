package dk.lansabex.nsp.maternity.measurement;

/**
 * Result of an obstetric Doppler flow scan. Measurements carry the display name; the CDA value
 * is the SNOMED CT code.
 */
public enum UltraSoundFlow {
    Normal("17621005", "Normal"),
    Deviated("263654008", "Afvigende"),
    ToBeConitnued("385651009", "Fortsættes");

    private final String snomedCode;
    private final String displayName;

    UltraSoundFlow(String snomedCode, String displayName) {
        this.snomedCode = snomedCode;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * SNOMED CT code for a display name; null for an unknown name.
     */
    public static String getSnowmedCode(String displayName) {
        for (UltraSoundFlow f : values()) {
            if (f.displayName.equals(displayName)) {
                return f.snomedCode;
            }
        }
        return null;
    }

    /**
     * The constant for a SNOMED CT code; null for an unknown code.
     */
    public static UltraSoundFlow fromCode(String snomedCode) {
        for (UltraSoundFlow f : values()) {
            if (f.snomedCode.equals(snomedCode)) {
                return f;
            }
        }
        return null;
    }
}
