/*
 * Maps the two birth outcomes to code strings. byCode returns the constant with an equal code, or
 * null when the code is unknown or null.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDABirthOutcomesValueSet {

    Livebirth("281050002"),
    Stillbirth("237364002");

    private final String code;
    
    private CDABirthOutcomesValueSet(String code) {
        this.code = code;
    }
    
    public static CDABirthOutcomesValueSet byCode(String code) {
        for (CDABirthOutcomesValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }
    
}
