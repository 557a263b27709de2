package dk.lansabex.nsp.maternity.measurement;

/**
 * Fetal presentation: H head (vertex), UK breech, TV transverse lie. Measurements carry the
 * constant's name; the CDA value is the SNOMED CT code.
 */
public enum FetusPresentation {
    H("70028003", "Hovedstilling"),
    UK("6096002", "Underkropsstilling"),
    TV("73161006", "Tværleje");

    private final String snomedCode;
    private final String displayName;

    FetusPresentation(String snomedCode, String displayName) {
        this.snomedCode = snomedCode;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * SNOMED CT code for a constant name; null for an unknown name.
     */
    public static String getSnomedCode(String name) {
        for (FetusPresentation p : values()) {
            if (p.name().equals(name)) {
                return p.snomedCode;
            }
        }
        return null;
    }

    /**
     * The constant for a SNOMED CT code; null for an unknown code.
     */
    public static FetusPresentation fromCode(String snomedCode) {
        for (FetusPresentation p : values()) {
            if (p.snomedCode.equals(snomedCode)) {
                return p;
            }
        }
        return null;
    }
}
