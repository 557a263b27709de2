/*
 * Maps the two absence kinds to code strings. byCode returns the constant whose code equals the
 * argument, or null for an unknown code.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAAbsenceType {

    SickLeave("255619001"),
    PartialSickLeave("255609007");

    private final String code;
    
    private CDAAbsenceType(String code) {
        this.code = code;
    }
    
    public static CDAAbsenceType byCode(String code) {
        for (CDAAbsenceType value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
