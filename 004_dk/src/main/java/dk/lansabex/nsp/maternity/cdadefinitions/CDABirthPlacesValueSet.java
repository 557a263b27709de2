/*
 * Maps three birth places to code strings. byCode walks values() and returns the constant whose
 * stored code equals the argument, or null when none does.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDABirthPlacesValueSet {

    HomeBirth("169813005"),
    ConsultantUnitBirth("169815003"),
    AmbulanceBirth("169817006");
    
    private final String code;
    
    private CDABirthPlacesValueSet(String code) {
        this.code = code;
    }
    
    public static CDABirthPlacesValueSet byCode(String code) {
        for (CDABirthPlacesValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
