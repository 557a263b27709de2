/*
 * Maps yes, no and unknown answers to fixed code strings; byCode reverses the lookup and returns
 * null for an unmatched or null code.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAVaccinationValueSet {
    Yes("373066001"),
    No("373067005"),
    UNKNOWN("261665006");

    private final String code;

    CDAVaccinationValueSet(String code) {
        this.code = code;
    }

    public static CDAVaccinationValueSet byCode(String code) {
        for(CDAVaccinationValueSet value : CDAVaccinationValueSet.values()) {
            if(value.code.equals(code)) return value;
        }
        return null;
    }
}
