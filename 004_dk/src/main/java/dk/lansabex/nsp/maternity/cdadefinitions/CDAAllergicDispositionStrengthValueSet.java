/*
 * Maps three strength levels to code strings. byCode compares each constant's code with the
 * argument and returns the match, or null when nothing matches, including for a null argument.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAAllergicDispositionStrengthValueSet {

    None("260413007"),
    Singular("50607009"),
    Double("1305003");
    
    
    private final String code;
    
    private CDAAllergicDispositionStrengthValueSet(String code) {
        this.code = code;
    }
    
    public static CDAAllergicDispositionStrengthValueSet byCode(String code) {
        for (CDAAllergicDispositionStrengthValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }
}
