/*
 * Maps the two abortion kinds to code strings. byCode scans the constants in declaration order and
 * returns the one whose code equals the argument, or null when none matches.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAAbortionValueSet {
    
    SpontaneousAbortion("17369002"),
    InducedAbortion("57797005");

    private final String code;
    
    private CDAAbortionValueSet(String code) {
        this.code = code;
    }
    
    public static CDAAbortionValueSet byCode(String code) {
        for (CDAAbortionValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }

}
